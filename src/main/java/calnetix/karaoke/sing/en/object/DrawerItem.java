package calnetix.karaoke.sing.en.object;

/**
 * Drawer entry that opens a section; shown with its icon.
 */
public class DrawerItem extends DrawerListItem {

    private int mIcon;

    public DrawerItem(String label, int icon) {
        super(label);
        mIcon = icon;
    }

    @Override
    public int getType() {
        return 0;
    }

    public int getIcon() {
        return mIcon;
    }
}
