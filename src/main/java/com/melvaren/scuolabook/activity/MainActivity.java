/*
 * Home screen. onCreate inflates the layout, finds the header, slider and menu views, and builds
 * the menu adapter from the connection state. Each resume needs the external-storage write
 * permission; without it the permission is requested and setup stops. With it, resume prepares the
 * guide book and a .nomedia file, registers for login events, sets the header for the login state,
 * starts the library view, converts the old database behind a progress dialog and shows the
 * security advice. onPause undoes the listener and library steps, so the two calls must stay
 * paired. Login, logout and errors come back through the listener methods, which refresh the
 * adapter and header.
 */
package com.melvaren.scuolabook.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.adapter.MenuSliderAdapter;
import com.melvaren.scuolabook.builder.GuideBookProvider;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.dialogs.LoginDialog;
import com.melvaren.scuolabook.dialogs.LoginDialogFragment;
import com.melvaren.scuolabook.dialogs.LogoutConfirmDialog;
import com.melvaren.scuolabook.dialogs.SecurityAdviseDialog;
import com.melvaren.scuolabook.listener.MenuSliderListener;
import com.melvaren.scuolabook.listener.SlidingPanel;
import com.melvaren.scuolabook.menuview.HorizontalMenuView;
import com.melvaren.scuolabook.menuview.listener.LoginListener;
import com.melvaren.scuolabook.network.OldDatabaseConvertTask;
import com.melvaren.scuolabook.callback.SyncCompletionListener;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

@Keep
public class MainActivity extends BaseActivity implements View.OnClickListener, LoginDialog.LoginDialogListener,
       MenuSliderListener, LoginListener, SyncCompletionListener, LogoutConfirmDialog.LogoutDialogListener {
	
	private static final String TAG = MainActivity.class.toString();
	private static final String ZAINODIGITALELOGIN_TAG = "zainodigitalelogin";
	

	private Button loginButton;
	private ImageButton refreshButton;
	private ImageButton sliderButton;
	private ListView menuListView;
	private MenuSliderAdapter adapter;
	private HorizontalMenuView horizontalMenuView;
	@Inject private DatabaseAccess helper;
	@Inject private FileStore fileSystem;
	private View contentView;
	private View menuView;
	private LoginDialog loginDialog;
    private LogoutConfirmDialog logoutDialog;
    private SecurityAdviseDialog securityDialog;
	private Button gotoNetworkButton;
	private TextView usernameText;
	
	/**
	 * Runs on every resume, login and logout, so the header always follows hasAccount(). The
	 * logged-in branch attaches a new SlidingPanel and a new click listener on each call.
	 */
	private void updateHeaderButtons()
	{
		if(profileService.hasAccount()) {
			loginButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.VISIBLE);
			
			sliderButton.setVisibility(View.VISIBLE);
			gotoNetworkButton.setVisibility(View.VISIBLE);
			

			SlidingPanel panel = new SlidingPanel(contentView, menuView, sliderButton);
			sliderButton.setOnClickListener(panel);
			
			gotoNetworkButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
						// The network button asks the session to refresh instead of opening a
						// screen.
						profileService.refresh();
				}

			});
			
			
			// getAccount() is used only in this branch, where hasAccount() is true.
			usernameText.setText(profileService.getAccount().getName());
		} else {
			sliderButton.setVisibility(View.GONE);
			gotoNetworkButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			
			loginButton.setVisibility(View.VISIBLE);
			// The logged-out login button goes through onClick, which opens the LoginDialog.
			loginButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClickAutoSynchronize(boolean isOffline) {
		profileService.setOfflineMode(isOffline);
	}

    @Override
    public void onClickGuide() {
        Intent activity = new Intent(this, BookManagerActivity.class);
        // BookManagerActivity gets the "guide" book reference and opens with its download manager
        // hidden.
        activity.putExtra("book_ref", "guide");
        activity.putExtra("show_download_manager", false);
        startActivity(activity);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        menuView = findViewById(R.id.menu_slider_view);

        contentView = findViewById(R.id.content_slider_view);

        horizontalMenuView = (HorizontalMenuView) contentView.findViewById(R.id.horizontal_menu_view);
        horizontalMenuView.setOnHorizontalMenuViewListener(this);
        horizontalMenuView.setProfileService(profileService);

        sliderButton = (ImageButton) contentView.findViewById(R.id.slider_button);
        gotoNetworkButton = (Button) contentView.findViewById(R.id.goto_network);
        
        loginButton = (Button) contentView.findViewById(R.id.login_button);
        refreshButton = (ImageButton)contentView.findViewById(R.id.refresh_button);

        usernameText = (TextView) menuView.findViewById(R.id.username_text);

        // The refresh button listener is set once here; updateHeaderButtons only shows or hides
        // the button.
        refreshButton.setOnClickListener(this);
        
        menuListView = (ListView) menuView.findViewById(R.id.menu_list);  
		// The adapter takes the connection state when built, so onLogin builds a new one.
		adapter = new MenuSliderAdapter(MainActivity.this, profileService.isConnected());
		menuListView.setAdapter(adapter);    

        securityDialog = new SecurityAdviseDialog(this);

	}

    @Override
    protected void onPause() {
        super.onPause();
        profileService.removeLoginListener(this);
        horizontalMenuView.stopLibrary();
    }

    @Override
	protected void onResume() {
		super.onResume();
        // Sets up the PDF library's context on each resume, before any view that may render a book
        // starts.
        com.artifex.mupdf.fitz.Context.init();


		boolean canWriteExternal = checkExternalStorageWritePermission();
		
		if(!canWriteExternal) {
			{	Log.d("bookapp", "open write disk permission");
				// The request is asynchronous and returns before the user answers; the rest of
				// setup waits for a later resume in which the check passes.
				requestStoragePermissions();
			}
		}
		
		if(!canWriteExternal) {
			return;
		}
		
		createGuide();
		createNoMediaFile(StoragePaths.storageDir);
		
		// Registered here and removed in onPause, so login events reach only a resumed screen.
		profileService.addLoginListener(this);
		
		updateHeaderButtons();
		horizontalMenuView.startLibrary();
		
		 synchronizeOldDatabase();
        securityDialog.show();
	}

	protected void createGuide() {
		GuideBookProvider provider = new GuideBookProvider(helper, fileSystem);
        provider.getGuideBook(this.getApplicationContext());
	}

	/**
	 * The task is given this activity as its context and completion listener;
	 * onOldDataSynchronizationCompleted closes the dialog shown here.
	 */
	private void synchronizeOldDatabase() {
		showProgressDialog(R.string.synchronize_progress);
		OldDatabaseConvertTask task = new OldDatabaseConvertTask(this, this);
		task.execute(new String[0]);
	}

	/**
	 * A .nomedia file tells the platform media scanner to skip the folder. It is written empty and
	 * only when missing, so existing content is kept.
	 */
	protected void createNoMediaFile(String storageDir) {
		String noMediaFile = storageDir + "/.nomedia";
		if(!fileSystem.isFile2(noMediaFile)) {
			fileSystem.writeText(noMediaFile, "");
		}
	}

	private boolean guideExists() {
		// Checks for the guide PDF under storageDir/guide/manuale.pdf.
		String guideManualePath = StoragePaths.storageDir + "/guide/manuale.pdf";
		return fileSystem.isFile2(guideManualePath);
	}

	private boolean checkExternalStorageWritePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Below API 23 this returns true; from 23 on it reports whether the app may modify system
	 * settings.
	 */
	private boolean checkSystemWritePermission() {
		boolean retVal = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	         if (Settings.System.canWrite(getApplicationContext())) {
	            retVal = true;
	         } else {
	            retVal = false;
	         }
	      }
		return retVal;
	}
	
	/**
	 * Opens the system screen where the user grants this package system-settings write access,
	 * with request code 2; below API 23 it does nothing.
	 */
	private void openAndroidPermissionsMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	         Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
	         intent.setData(Uri.parse("package:" + this.getApplicationContext().getPackageName()));
	         startActivityForResult(intent, 2);
	      }
	}
	
	private void requestStoragePermissions() {
		// Request code 101. The answer arrives later through the platform callback, not as a
		// return value.
		ActivityCompat.requestPermissions(
				this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS
                },
                101);
	}

	public LogoutConfirmDialog getLogoutDialog() {
		return logoutDialog;
	}

	@Override
	public void onClick(View view) {
		// Tells the two header buttons apart by the view that was clicked; any other view is
		// ignored.
		if(view.equals(loginButton)) {
			this.loginDialog = new LoginDialog(MainActivity.this, this);
			loginDialog.show();
		} else if(view.equals(refreshButton)) {
			horizontalMenuView.refreshLibrary();
		}
	}

	@Override
	public void onClickLogin(String username, String password) {
		profileService.login(username, password);
	}

	@Override
	public void onClickLogout() {
		this.logoutDialog = new LogoutConfirmDialog(this, this, profileService.getAccount());
		logoutDialog.show();
	}

	@Override
	public void onConfirmLogout() {
		profileService.logout();
	}

	/**
	 * error is a string resource id. It is shown only while a login dialog is open; otherwise it
	 * is dropped.
	 */
	@Override
	public void onError(int error) {
		if(loginDialog != null) {
			loginDialog.showError(getResources().getString(error));
		}
	}

	@Override
	public void onLogin() {
		// The base call schedules the session check before the dialog and header are updated.
		super.onLogin();
		
		if(loginDialog != null)
		{
			loginDialog.dismiss();
			loginDialog = null;
		}
		
		// Rebuilt because isConnected() may have changed with the login.
		adapter = new MenuSliderAdapter(MainActivity.this, profileService.isConnected());
		menuListView.setAdapter(adapter);  
		
		updateHeaderButtons();
	}
	
	@Override
	public void onLogout() {
		logoutDialog = null;
		updateHeaderButtons();
		// Returns to the library tab after logout.
		horizontalMenuView.setCurrentTab(HorizontalMenuView.LIBRARY_TAG);		
	}

	@Override
	public void onClickOfferBook() {}

	@Override
	public void onClickReportProblem() {
		Resources res = getResources();
		final Intent emailIntent = new Intent(Intent.ACTION_SEND);   
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.report_error_subject));
		// The arguments must match the placeholders in report_error_message in this order: app
		// version, OS version, device model, manufacturer.
		emailIntent.putExtra(Intent.EXTRA_TEXT,  String.format(res.getString(R.string.report_error_message),
                ViewUtils.getAppVersion(),
                ViewUtils.getOsVersion(),
                ViewUtils.getDeviceModel(),
                ViewUtils.getDeviceManufacturer()));
		// The message/rfc822 type offers only mail apps in the chooser.
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, res.getString(R.string.report_problem_choice)));
	}

	@Override
	public void onClickImportBook() {
		Log.d(TAG, "OnClick ImportBook");	
	}
	

	@Override
	public void onOldDataSynchronizationCompleted() {		
		hideProgressDialog();
	}

    @Override
    public void onOpenLogin() {
        // Does nothing when an account is already signed in.
        if(!profileService.hasAccount()) {
            this.loginDialog = new LoginDialog(MainActivity.this, this);
            loginDialog.show();
        }
    }


    @Override
    public void showZainoDigitaleLogin (){
        LoginDialogFragment login = new LoginDialogFragment();
        // The fragment returns a session cookie, which is passed as a token login instead of a
        // username and password.
        login.setListener(new LoginDialogFragment.LoginListener() {
            @Override
            public void onUserCookie(final String userCookie) {
                profileService.loginWithToken(userCookie);
            }
        });

        login.show(getFragmentManager(), ZAINODIGITALELOGIN_TAG);
    }
}
