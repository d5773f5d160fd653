/*
 * Gson-mapped record pairing an int id with a history payload held as a JSON string; the
 * SerializedName keys fix the JSON names independently of the field names.
 */
package cn.fenvaro.tools.soundmeter.models;

import com.google.gson.annotations.SerializedName;

public class HistoryRecord {
    @SerializedName(value = "id")
    int id;

    @SerializedName(value = "historyJson")
    String historyJson;

    public String getHistoryJson() {
        return historyJson;
    }

    public int getId() {
        return id;
    }


    public void setHistoryJson(String historyJson) {
        this.historyJson = historyJson;
    }

    public void setId(int id) {
        this.id = id;
    }
}
