package unnamed;

/**
 * What the dialogs call on the table screen when a button is pressed.
 */
public interface TableListener {

    void onDialogResult(int btType, int formType);
}
