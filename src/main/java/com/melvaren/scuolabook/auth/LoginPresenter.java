/*
 * Keeps the app's logged-in account and drives login, token login, session checks and device
 * registration. With a connection it sends requests through the CloudUploader, passing itself as
 * the reply target. The reply callbacks parse the text into maps and pass any errorCode to
 * handleErrorCode; on success they update or insert the user in the UserDao and set
 * currentAccount. Without a connection, login checks the password against the stored user instead.
 * Each use of the DAO is bracketed by an open call and close(). Three listener lists hear the
 * login, registration and session outcomes.
 */
package com.melvaren.scuolabook.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.StoragePaths.ErrorCode;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.UserDao;
import com.melvaren.scuolabook.listener.SearchListener;
import com.melvaren.scuolabook.listener.StateListener;
import com.melvaren.scuolabook.listener.TickListener;
import com.melvaren.scuolabook.listener.ToggleListener;
import com.melvaren.scuolabook.model.UserAccount;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.network2.StoreClient;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

@Singleton
@SuppressLint("DefaultLocale")
public class LoginPresenter extends BaseListener implements AccountSession {

	/**
	 * Turns reply text into key/value maps: readBookInfo for login replies, readManifest for
	 * session checks, readCover for device registration.
	 */
	private BookDataSource parser;
	private CloudUploader remoteService;
	private UserDao store;
	/**
	 * The logged-in user, or null when there is none; set in the constructor from the DAO, set by
	 * the login paths and cleared by logout.
	 */
	private UserAccount currentAccount;
	private List<SearchListener> loginListeners;
	private List<ToggleListener> registrationListeners;
	private List<StateListener> activeListeners;
	/**
	 * Stays -1 until setSelectedAnnotationId is called.
	 */
	private long selectedAnnotationId = -1;
	private boolean multimediaVisible = true;
	/**
	 * The credentials of the last online login, kept because onLoginReply needs them to find or
	 * create the user when the reply arrives.
	 */
	private String username;
	private String password;
	private Resources resources;

	/**
	 * Reads the stored logged-in user once, so hasAccount and getAccount reflect it from the
	 * start; the DAO is closed again straight after.
	 */
	@Inject
	public LoginPresenter(Context resources, DatabaseAccess database, BookDataSource parser, CloudUploader remoteService) {
		this.parser = parser;
		this.remoteService = remoteService;
		this.store = database.getLookupDao();
		this.loginListeners = new ArrayList<>();
		this.registrationListeners = new ArrayList<>();
		this.activeListeners = new ArrayList<>();
		store.openWritable();
		currentAccount = store.getLoggedUser();
		store.close();
		this.resources = resources.getResources();
	}

	/**
	 * A listener already in the list is ignored, so it is not notified twice for one event.
	 */
	@Override
	public void addRegistrationListener(ToggleListener listener) {
		if (!registrationListeners.contains(listener))
			registrationListeners.add(listener);
	}

	@Override
	public void addLoginListener(SearchListener listener) {
		if (!loginListeners.contains(listener))
			loginListeners.add(listener);
	}

	@Override
	public void addSessionListener(StateListener listener) {
		if (!activeListeners.contains(listener))
			activeListeners.add(listener);
	}

	@Override
	/**
	 * Attempts the login for the local or remote account
	 * 
	 * @param username
	 * @param password
	 */
	public void login(final String username, final String password) {
		// Offline, the user stored on the device decides the result; online, the result comes
		// later through onLoginReply.
		if (!hasConnection()) {
			store.openReadable();
			UserAccount account = store.findUser(username);
			// For an unknown user offline, a listener gets the no-connection error only while the
			// application reports the session expired, and the session date is reset each time one
			// is sent.
			if (account == null) {
				for (SearchListener listener : loginListeners) {
					if(ScuolabookApplication.getInstance().isSessionExpired()) {
						ScuolabookApplication.getInstance().setSessionDate(new Date());
						listener.onError(R.string.login_error_and_connection_error_internet);
					}
				}
			} else {
				// A matching key marks the user logged in, and the user is read back from the DAO
				// so currentAccount matches the stored row.
				if (account.matchesKey(password)) {
					store.setLogged(account, true);
					currentAccount = this.store.getLoggedUser();
					for (SearchListener listener : loginListeners)
						listener.onLogin();

				} else {
					// A wrong password is reported the same way as a 403 reply, through that
					// code's string resource.
					handleErrorCode("403");
				}
			}
			store.close();
		} else
			this.remoteService.login(this, this.username = username, this.password = password, new TickListener() {

				@Override
				public void onTick() {
					remoteService.login(LoginPresenter.this, username, password, null);
				}
			});

	}

	@Override
	public void setMultimediaVisible(boolean visible) {
		multimediaVisible = visible;
	}

	@Override
	public void setSelectedAnnotationId(long id) {
		selectedAnnotationId = id;
	}

	@Override
	public void removeRegistrationListener(ToggleListener listener) {
		if (registrationListeners.contains(listener))
			registrationListeners.remove(listener);
	}

	@Override
	public void removeLoginListener(SearchListener listener) {
		if (loginListeners.contains(listener))
			loginListeners.remove(listener);
	}

	/**
	 * Does nothing when no account is logged in.
	 */
	@Override
	public void setOfflineMode(boolean active) {
		if (currentAccount != null) {
			store.openReadable();
			this.store.setOffline(currentAccount, active);
			this.store.close();
		}
	}

	@Override
	/**
	 * Asks the store whether the session is still active
	 */
	public void checkSession() {
		// Online, a check is sent only if an account exists, and its reply arrives in
		// onSessionActive.
		if (hasConnection()) {
			UserAccount account = getAccount();
			if (account != null)
				this.remoteService.checkSessionActive(this, account.getName(), account.getCurrentSessionId(), getUserEmail());
		} else {
			// Offline, nothing is checked; listeners get the no-connection error only when the
			// application reports the session expired.
			store.openReadable();
			if (ScuolabookApplication.getInstance().isSessionExpired()) {
				ScuolabookApplication.getInstance().setSessionDate(new Date());
				for (SearchListener listener : loginListeners)
					listener.onError(R.string.login_error_and_connection_error_internet);
			}
		}
	}

	@Override
	public void logout() {
		// The DAO is updated for the old account before currentAccount is cleared; the listeners
		// are notified over a copy, so they can unregister during onLogout.
		this.store.openWritable();
		this.store.setLogged(currentAccount, false);
		this.currentAccount = null;
		this.store.close();
		for (SearchListener listener : new ArrayList<>(loginListeners))
			listener.onLogout();
	}

	@Override
	public int getBrightness() {
		// Returns 0 when no account is logged in.
		return currentAccount == null ? 0 : currentAccount.getBrightness();
	}

	/**
	 * Fetch the XML and parse it into parameters
	 * 
	 * @param response
	 */
	@Override
	public void onTokenLoginReply(String response) {
		try {
			Map<String, String> outputMap = this.parser.readBookInfo(response);
			// A null or empty map means the reply could not be read, which is reported as error
			// 500; a nonzero errorCode is reported by handleErrorCode and ends the login.
			if (outputMap == null || outputMap.isEmpty())
				for (SearchListener listener : loginListeners)
					listener.onError(R.string.error_code_500);
			else if (!handleErrorCode(outputMap.get("errorCode"))) {
				store.openReadable();
				// The token reply carries no complete name, so the username also serves as the
				// description, and no key is stored for the user.
				String sessionId = outputMap.get("sessionId");
				String username = outputMap.get("username");
				UserAccount user = store.findUser(username);
				if (user != null) {
					user.setCurrentSessionId(sessionId);
					user.setDescription(username);
					user.setLoggedIn(true);
					user = this.store.updateUser(user);
				} else {
					user = new UserAccount(username, username, null, sessionId, null);
					this.store.insertUser(user);
				}
				currentAccount = user;
				store.close();
				for (SearchListener listener : loginListeners)
					listener.onLogin();
			}
		} catch (ParserConfigurationException e) {
			Log.e("com.melvaren.scuolabook", "", e);
			for (SearchListener listener : loginListeners)
				listener.onError(R.string.error_code_500);
		}
	}

	/**
	 * Fetch the XML and parse it into parameters
	 * 
	 * @param response
	 */
	@Override
	public void onLoginReply(String response) {
		try {
			Map<String, String> outputMap = this.parser.readBookInfo(response);
			// Same handling as onTokenLoginReply, except for where the username comes from and
			// what is stored.
			if (outputMap == null || outputMap.isEmpty())
				for (SearchListener listener : loginListeners)
					listener.onError(R.string.error_code_500);
			else {
				String errorCode = outputMap.get("errorCode");
				if (!handleErrorCode(outputMap.get("errorCode"))) {
					store.openReadable();
					String sessionId = outputMap.get("sessionId");
					String completeName = outputMap.get("completeName");
					// The user is looked up by the username given to login, not one from the
					// reply, and the password given to login is saved as its key so a later
					// offline login can match it.
					UserAccount user = store.findUser(this.username);
					if (user != null) {
						user.setCurrentSessionId(sessionId);
						user.setDescription(completeName);
						user.setEncodedKey(this.password);
						user.setLoggedIn(true);
						user = this.store.updateUser(user);
					} else {
						user = new UserAccount(this.username, completeName, this.password, sessionId, null);
						this.store.insertUser(user);
					}
					currentAccount = user;
					store.close();
					for (SearchListener listener : loginListeners)
						listener.onLogin();

				}
			}
		} catch (ParserConfigurationException e) {

			for (SearchListener listener : loginListeners)
				listener.onError(R.string.error_code_500);
		}
	}

	@Override
	public boolean isConnected() {
		return currentAccount == null ? false : currentAccount.isOffline();
	}

	@Override
	/**
	 * Triggers a refresh for the current account
	 */
	public void refresh() {
		// Requires a current account, because its session id is read here and read again when the
		// retry fires.
		this.remoteService.requestJwt(this, currentAccount.getCurrentSessionId(), new TickListener() {

			@Override
			public void onTick() {
				remoteService.requestJwt(LoginPresenter.this, currentAccount.getCurrentSessionId(), null);
			}
		});
	}

	/**
	 * Fetch the XML and parse it into parameters
	 * 
	 * @param response
	 */
	@Override
	public void onSessionActive(String response) {
		try {
			Map<String, String> outputMap = this.parser.readManifest(response);
			// A missing or empty "active" value counts as inactive; otherwise Boolean.parseBoolean
			// decides, so anything but "true" in any case means onDisable.
			if (outputMap == null || TextUtils.isEmpty(outputMap.get("active")))
				for (StateListener listener : activeListeners)
					listener.onDisable();
			else {
				for (StateListener listener : activeListeners)
					if (Boolean.parseBoolean(outputMap.get("active")))
						listener.onEnable();
					else
						listener.onDisable();
			}
		} catch (ParserConfigurationException e) {
			Log.e("com.melvaren.scuolabook", "", e);
			for (StateListener listener : activeListeners)
				listener.onDisable();
		}
	}

	/**
	 * Extracts the token from the JSON response and opens its URL
	 */
	@Override
	public void onNetworkLink(String response) {
		// The TypeToken keeps the generic Map<String, String> type so that Gson can build the map
		// from the JSON.
		Type stringStringMap = new TypeToken<Map<String, String>>() {
		}.getType();
		Gson gson = new Gson();

		Map<String, String> map = gson.fromJson(response, stringStringMap);
		if (map != null && !map.isEmpty()) {
			if (!handleErrorCode(map.get("errorCode"))) {
				// The token is appended to the URL from StoreClient.server; FLAG_ACTIVITY_NEW_TASK
				// is needed because the activity is started from the application context.
				String url = StoreClient.server("https://www.ebookstore.example/customer/logged/opensbn/token/") + map.get("token");
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ScuolabookApplication.getInstance().getApplicationContext().startActivity(i);
			}
		}
	}

	@Override
	public String getUserEmail() {
		// The device token is what gets sent as the email with session checks and device
		// registration.
		return ViewUtils.getDeviceToken();
	}

	@Override
	public long getSelectedAnnotationId() {
		return selectedAnnotationId;
	}

	/**
	 * Fetch the XML and parse it into parameters
	 * 
	 * @param response
	 */
	@Override
	public void onDeviceRegistered(String response) {
		try {
			// Works like onSessionActive, but it reads the "registered" value and notifies the
			// registration listeners.
			Map<String, String> outputMap = this.parser.readCover(response);
			// listeners may remove themselves while being notified, so iterate over a copy
			if (outputMap == null || TextUtils.isEmpty(outputMap.get("registered"))) {
				for (ToggleListener listener : new ArrayList<>(registrationListeners))
					listener.onClose();
			} else {
				for (ToggleListener listener : new ArrayList<>(registrationListeners))
					if (Boolean.parseBoolean(outputMap.get("registered")))
						listener.onOpen();
					else
						listener.onClose();
			}
		} catch (ParserConfigurationException e) {
			Log.e("com.melvaren.scuolabook", "", e);
			for (ToggleListener listener : new ArrayList<>(registrationListeners))
				listener.onClose();
		}
	}

	@Override
	public Boolean hasAccount() {
		return currentAccount != null;
	}

	@Override
	public void loginWithToken(final String user) {
		this.remoteService.loginWithToken(this, user, new TickListener() {

			@Override
			public void onTick() {
				remoteService.loginWithToken(LoginPresenter.this, user, null);
			}
		});
	}

	@Override
	public boolean isMultimediaVisible() {
		return multimediaVisible;
	}

	@Override
	public boolean handleErrorCode(String errorCode) {
		// An empty code or code 0 means no error. Any other code returns true, which tells the
		// reply handlers to skip their success path.
		if (TextUtils.isEmpty(errorCode))
			return false;
		int code = Integer.valueOf(errorCode);
		Log.d("rosetta", " Login error code: " + code);
		if (code == 0) {
			return false;
		}
		int resource;
		switch (code) {
		case 500:
			resource = R.string.error_code_500;
			break;
		case -1:
			resource = R.string.generic_error_code;
			break;
		default: {
			// For example, "403" gives code 403, which reaches this branch and looks up the string
			// named login_error_code_403; getIdentifier yields 0 if no such resource exists.
			String name = String.format("login_error_code_%s", errorCode);
			resource = resources.getIdentifier(name, "string", this.context.getPackageName());

		}
		}
		// An invalid session or too many devices forces a logout; only the device-limit case
		// stores a logout reason, and the other case clears it with null.
		if (code == ErrorCode.SessionNotValid.code || code == ErrorCode.MaxDevicesAllowed.code) {
			ScuolabookApplication.getInstance()
					.setLogoutReason(code == ErrorCode.MaxDevicesAllowed.code ? R.string.error_code_412 : null);
			for (SearchListener listener : new ArrayList<>(loginListeners))
				listener.onForceLogout();
		} else if (code == ErrorCode.DeviceNotRegistered.code) {
			// Device not registered: a one-shot listener is added first, then registerDevice runs.
			// When registration succeeds, the pending request is resent; when it fails, the mapped
			// error is reported. The listener removes itself after either outcome.
			final int errorMessage = resource;
			// The retry of the request that got this reply, not of a later one.
			final TickListener pending = remoteService.getPending();
			this.addRegistrationListener(new ToggleListener() {

				@Override
				public void onOpen() {
					if (pending != null)
						pending.onTick();
					removeRegistrationListener(this);
				}

				@Override
				public void onClose() {
					for (SearchListener listener : loginListeners)
						listener.onError(errorMessage);
					removeRegistrationListener(this);
				}
			});
			// Must come after the listener is added, so that onDeviceRegistered finds the listener
			// when the reply arrives.
			this.registerDevice();
		} else
			for (SearchListener listener : loginListeners)
				listener.onError(resource);
		return true;
	}

	@Override
	/**
	 * Registers this device with the store
	 */
	public void registerDevice() {
		// Sent only if an account exists; the reply arrives in onDeviceRegistered.
		if (hasConnection()) {
			UserAccount account = getAccount();
			if (account != null)
				this.remoteService.registerDevice(this, account.getName(), account.getCurrentSessionId(), getUserEmail());
		} else {
			// Offline, each listener gets the no-connection error only while the application
			// reports the session expired.
			for (SearchListener listener : loginListeners)
				if (ScuolabookApplication.getInstance().isSessionExpired()) {
					ScuolabookApplication.getInstance().setSessionDate(new Date());
					listener.onError(R.string.login_error_and_connection_error_internet);
				}
		}
	}

	@Override
	public UserAccount getAccount() {
		return this.currentAccount;
	}

	@Override
	public void onRequestFailed() {
		// A failed request is reported as a connection error, again only while the application
		// reports the session expired, and the session date is reset each time.
		for (SearchListener listener : loginListeners)
			if (ScuolabookApplication.getInstance().isSessionExpired()) {
				ScuolabookApplication.getInstance().setSessionDate(new Date());
				listener.onError(R.string.connection_error);
			}

	}
}
