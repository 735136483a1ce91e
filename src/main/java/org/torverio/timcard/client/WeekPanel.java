/*
 * A row of seven day buttons in a single grid row with one-pixel gaps, where the black background
 * shows through as lines between the cells.
 */
package org.torverio.timcard.client;

/**
 * A week row of BigCalendar: seven DayButtons, Sunday first.
 */
public class WeekPanel extends javax.swing.JPanel {

    private final DayButton[] buttons = new DayButton[7];

    public WeekPanel() {
        setBackground(new java.awt.Color(0, 0, 0));
        setLayout(new java.awt.GridLayout(1, 7, 1, 1));
        for (int i = 0; i < 7; i++) {
            buttons[i] = new DayButton();
            add(buttons[i]);
        }
    }

    /**
     * day is an index from 0 to 6, in the order the buttons were added.
     */
    public DayButton getButton(int day) {
        return buttons[day];
    }
}
