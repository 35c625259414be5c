package tech.dalmevo.kit.core.room;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import java.util.List;

import tech.dalmevo.kit.core.room.entity.SearchResult;

@Dao
public interface SearchResultDao {

    @Insert
    void insert(SearchResult searchResult);

    /**
     * The history, newest first.
     */
    @Query("SELECT * FROM SearchResult ORDER BY mId DESC")
    List<SearchResult> getAll();
}
