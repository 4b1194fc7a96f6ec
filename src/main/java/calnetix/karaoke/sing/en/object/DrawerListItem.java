package calnetix.karaoke.sing.en.object;

/**
 * An entry of the navigation drawer; getType() is the DrawerAdapter view type (0 item, 1 sub-header).
 */
public abstract class DrawerListItem {
    private String mLabel;
    private boolean mSelected;

    public DrawerListItem(String label) {
        mLabel = label;
    }

    public abstract int getType();

    public String getLabel() {
        return mLabel;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }
}
