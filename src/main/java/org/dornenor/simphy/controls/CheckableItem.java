/*
 * A fixed label plus a mutable checked flag; toString returns the label, which the checkable combo
 * box shows as row text.
 */
package org.dornenor.simphy.controls;

class CheckableItem {
    private final String label;
    private boolean checked;

    protected CheckableItem(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return label;
    }
}
