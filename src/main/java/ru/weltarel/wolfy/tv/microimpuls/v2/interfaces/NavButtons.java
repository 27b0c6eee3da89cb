package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

/**
 * Navigation buttons with an optional logo
 */
public interface NavButtons
{
    public int getButtonCount();

    /**
     * Returns the id the button ends up with; selectButton and the listener use that id.
     */
    public int addButton(String buttonLabel, int buttonId);

    public void selectButton(int buttonId, boolean scrollView);

    void setLogo(String iconUrl);

    public void setSelectionListener(OnButtonSelectedListener listener);

    /**
     * Interface definition for a callback to be invoked when the selected button changes.
     */
    public interface OnButtonSelectedListener
    {
        void onButtonSelected(int buttonId);
    }
}
