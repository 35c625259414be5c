package tech.dalmevo.kit.core.room;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import tech.dalmevo.kit.core.room.entity.SearchResult;

/**
 * Local history of search results; read it back with searchResultDao().getAll().
 */
@Database(entities = {SearchResult.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract SearchResultDao searchResultDao();

    /**
     * async true inserts on a background thread; false inserts at once on the calling thread.
     */
    public void saveSearchResult(@NonNull final SearchResult searchResult, boolean async) {
        if (async) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    searchResultDao().insert(searchResult);
                }
            });
        } else {
            searchResultDao().insert(searchResult);
        }
    }
}
