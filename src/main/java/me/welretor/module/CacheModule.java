/*
 * Provides the cache manager and the database wrapper, both built from the Context given at
 * construction. Each provider calls new, so it is @Singleton alone that makes every injection in
 * one graph share a single CacheManager and a single DDSquidDatabase.
 */
package me.welretor.module;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.WelreTorApplication;
import me.welretor.api.model.v2.services.channels.ChannelFetcher;
import me.welretor.cache.service.CacheManager;
import me.welretor.db.DDSquidDatabase;
import me.welretor.db.dao.AttendeeScanDAO;
import me.welretor.db.dao.CollateralDao;
import me.welretor.db.dao.ProductDao;
import me.welretor.db.dao.SessionNoteDAO;
import me.welretor.job.BookMarkerJob;
import me.welretor.ui.channels.ChannelsRoomListFragment;
import me.welretor.views.SocialAutoCompleteTextView;

@Module(
        injects = {WelreTorApplication.class,
                BookMarkerJob.class,
                SocialAutoCompleteTextView.class,
                ChannelsRoomListFragment.class,
                ChannelFetcher.class,
                ProductDao.class,
                CollateralDao.class,
                SessionNoteDAO.class,
                AttendeeScanDAO.class
        },
        complete = false,
        library = true
)

public class CacheModule {
    // Set once by the constructor and read by both providers.
    Context context;
    public CacheModule(Context context){
        this.context = context;
    }

    @Provides
    @Singleton
    CacheManager provideCacheManager() {
        return new CacheManager(context);
    }

    @Provides
    @Singleton
    DDSquidDatabase provideDDSquidDatabase() {
        return new DDSquidDatabase(context);
    }
}
