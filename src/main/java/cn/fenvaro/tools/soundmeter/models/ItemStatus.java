/*
 * Mutable holder for one item's position, title, item count and an integer state that starts at 0;
 * the setters accept any value without checks, and nothing here ties the fields together.
 */
package cn.fenvaro.tools.soundmeter.models;

public class ItemStatus {
    private int position;
    private int state = 0;
    private String title;
    private int itemCount;

    public int getPosition() {
        return position;
    }

    public int getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
