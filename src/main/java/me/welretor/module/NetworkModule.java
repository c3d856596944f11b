package me.welretor.module;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import me.welretor.job.ApiJobManager;
import me.welretor.ui.agenda.attendeescan.AttendeeScanActivity;
import me.welretor.ui.agenda.details.ContextualButtonManager;
import me.welretor.ui.agenda.details.SessionActivityFragment;
import me.welretor.ui.notes.NoteCard;

/**
 * Not complete, like the other included modules: it binds the job manager that queues the
 * server calls made in the background.
 */
@Module(
        injects = {AttendeeScanActivity.class,
                NoteCard.class,
                ContextualButtonManager.class,
                SessionActivityFragment.class
        },
        complete = false,
        library = true
)
public class NetworkModule {
    /**
     * Built with the application context like the other modules; no binding here needs it.
     */
    public NetworkModule(Context context) {
    }

    @Provides
    @Singleton
    ApiJobManager provideApiJobManager() {
        return new ApiJobManager();
    }
}
