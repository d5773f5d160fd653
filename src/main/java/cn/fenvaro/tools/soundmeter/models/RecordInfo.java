/*
 * Gson-mapped data holder for one record, combining identity, timing, text labels, a path and
 * three float statistics. Each field is read and written through a plain accessor with no
 * validation or derived values.
 */
package cn.fenvaro.tools.soundmeter.models;

import com.google.gson.annotations.SerializedName;

public class RecordInfo {

    @SerializedName(value = "id")
    int id;

    /**
     * startTime is public, so code can change it directly as well as through setStartTime.
     */
    @SerializedName(value = "startTime")
    public long startTime;

    @SerializedName(value = "duration")
    long duration;

    /**
     * The JSON key is spelled statu, not status; data must use that exact key, or Gson leaves the
     * field null.
     */
    @SerializedName(value = "statu")
    String status;
    @SerializedName(value = "title")
    String title;
    @SerializedName(value = "path")
    String path;
    /**
     * When a key is missing from the JSON, Gson leaves these floats at 0, which cannot be told
     * apart from a real zero value.
     */
    @SerializedName(value = "minValue")
    float minValue;
    @SerializedName(value = "avgValue")
    float avgValue;
    @SerializedName(value = "maxValue")
    float maxValue;
    /**
     * Gson still fills private fields through reflection, keyed by the annotation names.
     */
    @SerializedName(value = "storageVolume")
    private String storageVolume;
    @SerializedName(value = "mark")
    private String mark;
    @SerializedName(value = "remark")
    private String remark;

    public float getAvgValue() {
        return avgValue;
    }

    public long getDuration() {
        return duration;
    }


    public int getId() {
        return id;
    }


    public String getMark() {
        return mark;
    }


    public float getMaxValue() {
        return maxValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public String getPath() {
        return path;
    }

    public String getRemark() {
        return remark;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public String getStorageVolume() {
        return storageVolume;
    }

    public String getTitle() {
        return title;
    }

    public void setAvgValue(float avgValue) {
        this.avgValue = avgValue;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }


    public void setId(int id) {
        this.id = id;
    }


    public void setMark(String mark) {
        this.mark = mark;
    }


    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStorageVolume(String storageVolume) {
        this.storageVolume = storageVolume;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
