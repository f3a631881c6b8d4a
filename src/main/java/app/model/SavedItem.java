/*
 * A saved title and subtitle with a pinned flag; equality compares all three by value and falls
 * back to identity for other types.
 */
package app.model;

public class SavedItem {
    public String title = "", subtitle = "";
    public boolean pinned = false;

    @Override
    public boolean equals(Object o) {
        if(o instanceof SavedItem) {
            SavedItem item = (SavedItem)o;
            return this.title.compareTo(item.title) == 0 &&
                   this.subtitle.compareTo(item.subtitle) == 0 &&
                   this.pinned == item.pinned;
        }
        return super.equals(o);
    }
}
