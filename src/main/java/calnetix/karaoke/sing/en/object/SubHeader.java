/*
 * A drawer list entry with a label and a divider flag, true unless the two-argument constructor
 * sets it otherwise, whose getType always returns 1.
 */
package calnetix.karaoke.sing.en.object;

public class SubHeader extends DrawerListItem {

    private boolean mDivider;

    public SubHeader(String label) {
        super(label);
        mDivider = true;
    }

    public SubHeader(String label, boolean divider) {
        super(label);
        mDivider = divider;
    }

    @Override
    public int getType() {
        return 1;
    }

    public boolean isDivider() {
        return mDivider;
    }

    public void setDivider(boolean divider) {
        this.mDivider = divider;
    }
}
