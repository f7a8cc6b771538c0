package unnamed;

/**
 * Receives what the widgets report. eventType is 1001 for a fired button, 2001/2002 for a hand
 * card selected/deselected, 1050/1051 for focus leaving the hand upwards/downwards, and
 * Widget.KEY_LEFT, KEY_RIGHT, KEY_UP or KEY_DOWN for an arrow handled by a group.
 */
public interface ComponentListener {

    void onEvent(Object source, int eventType);
}
