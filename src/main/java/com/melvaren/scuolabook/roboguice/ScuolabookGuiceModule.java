/*
 * Guice module that maps each application interface to the class that implements it, making each
 * mapping a singleton for the injector. Because CloudUploader resolves to a single StoreClient,
 * every class that injects CloudUploader shares that client's one stored TickListener, and
 * StoreClient's session field receives the shared AccountSession binding defined here.
 */
package com.melvaren.scuolabook.roboguice;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.AccountStore;
import com.melvaren.scuolabook.auth.AnnotationSync;
import com.melvaren.scuolabook.auth.AnnotationSyncHandler;
import com.melvaren.scuolabook.auth.BookDataSource;
import com.melvaren.scuolabook.auth.BookLookup;
import com.melvaren.scuolabook.auth.BookLookupService;
import com.melvaren.scuolabook.auth.BookSync;
import com.melvaren.scuolabook.auth.BookSyncHandler;
import com.melvaren.scuolabook.auth.CloudSyncManager;
import com.melvaren.scuolabook.auth.DownloadController;
import com.melvaren.scuolabook.auth.DownloadPresenter;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.auth.DrawingRepository;
import com.melvaren.scuolabook.auth.ItemRepository;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.auth.LibraryPresenter;
import com.melvaren.scuolabook.auth.LocalItemRepository;
import com.melvaren.scuolabook.auth.LoginPresenter;
import com.melvaren.scuolabook.auth.MetadataController;
import com.melvaren.scuolabook.auth.MetadataLoader;
import com.melvaren.scuolabook.auth.NetworkDownloadService;
import com.melvaren.scuolabook.auth.QuizSyncHandler;
import com.melvaren.scuolabook.auth.RequestBuilder;
import com.melvaren.scuolabook.auth.ServerResponseParser;
import com.melvaren.scuolabook.auth.SingleDrawingRepository;
import com.melvaren.scuolabook.auth.SyncManager;
import com.melvaren.scuolabook.auth.NotificationSync;
import com.melvaren.scuolabook.auth.CloudSync;
import com.melvaren.scuolabook.auth.XmlRequestBuilder;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.DatabaseHelper;
import com.melvaren.scuolabook.module.ComponentModule;
import com.melvaren.scuolabook.module.ConfigModule;
import com.melvaren.scuolabook.module.CoreModule;
import com.melvaren.scuolabook.module.ServiceModule;
import com.melvaren.scuolabook.network2.CloudUploader;
import com.melvaren.scuolabook.network2.StoreClient;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;

public class ScuolabookGuiceModule extends AbstractModule {

    /**
     * Guice calls this once when the injector is built. A class asked for by any bound interface
     * is then created lazily and kept for the injector's lifetime.
     */
    @Override
    public void configure() {
        // The scope belongs to the CloudUploader key. A class that injects StoreClient by its
        // concrete type gets a separate, unscoped instance, since StoreClient carries no scope
        // annotation here.
        bind(CloudUploader.class).to(StoreClient.class).in(Singleton.class);
        bind(BookDataSource.class).to(ServerResponseParser.class).in(Singleton.class);
        bind(RequestBuilder.class).to(XmlRequestBuilder.class).in(Singleton.class);
        // StoreClient.isValidSession hands server error codes to this same LoginPresenter
        // instance.
        bind(AccountSession.class).to(LoginPresenter.class).in(Singleton.class);
        bind(BookSync.class).to(BookSyncHandler.class).in(Singleton.class);
        bind(DownloadService.class).to(NetworkDownloadService.class).in(Singleton.class);
        bind(CloudSync.class).to(CloudSyncManager.class).in(Singleton.class);
        bind(ItemRepository.class).to(LocalItemRepository.class).in(Singleton.class);
        bind(AnnotationSync.class).to(AnnotationSyncHandler.class).in(Singleton.class);
        bind(DrawingRepository.class).to(SingleDrawingRepository.class).in(Singleton.class);
        bind(BookLookup.class).to(BookLookupService.class).in(Singleton.class);
        // AccountStore is served by QuizSyncHandler, so every class that injects AccountStore
        // receives that shared instance.
        bind(AccountStore.class).to(QuizSyncHandler.class).in(Singleton.class);
        bind(BookLibrary.class).to(LibraryPresenter.class).in(Singleton.class);
        bind(DownloadController.class).to(DownloadPresenter.class).in(Singleton.class);
        bind(MetadataController.class).to(MetadataLoader.class).in(Singleton.class);
        bind(NotificationSync.class).to(SyncManager.class).in(Singleton.class);
        bind(FileStore.class).to(LocalFileStore.class).in(Singleton.class);
        bind(DatabaseAccess.class).to(DatabaseHelper.class).in(Singleton.class);
        // These bind concrete classes to themselves, adding only singleton scope, so each of these
        // four is created at most once per injector.
        bind(ConfigModule.class).in(Singleton.class);
        bind(CoreModule.class).in(Singleton.class);
        bind(ComponentModule.class).in(Singleton.class);
        bind(ServiceModule.class).in(Singleton.class);
    }
}
