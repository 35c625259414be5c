package tech.dalmevo.kit.core.room.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverter;
import android.arch.persistence.room.TypeConverters;

import com.google.gson.Gson;

import tech.dalmevo.api.model.PayloadData;

/**
 * One history entry: a matched payload, stored as Gson JSON through the converters below.
 */
@Entity
@TypeConverters(SearchResult.class)
public class SearchResult {

    @PrimaryKey(autoGenerate = true)
    public long mId;

    public PayloadData mPayloadData;

    public SearchResult(PayloadData payloadData) {
        mPayloadData = payloadData;
    }

    @TypeConverter
    public static String fromPayloadData(PayloadData payloadData) {
        return new Gson().toJson(payloadData);
    }

    @TypeConverter
    public static PayloadData toPayloadData(String json) {
        return new Gson().fromJson(json, PayloadData.class);
    }
}
