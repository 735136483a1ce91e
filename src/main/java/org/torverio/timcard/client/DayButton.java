/*
 * Calendar day button that holds its date and a remembered background colour. The weekday methods
 * store a colour and apply it at once, while setMyBackColor only stores one. toMyBackColor
 * reapplies the stored colour, so a colour set directly with setBackground, such as the selected
 * colour, can be undone.
 */
package org.torverio.timcard.client;

import java.awt.Color;
import java.time.LocalDate;

/**
 * A day cell of BigCalendar. Its text is the day of the month, or blank when it holds no date.
 */
public class DayButton extends javax.swing.JButton {

    public static final Color otherMonthColor = new Color(0, 51, 51);
    public static final Color selectedColor = new Color(255, 153, 0);
    private static final Color normaldayColor = new Color(0, 153, 153);
    private static final Color sundayColor = new Color(204, 51, 51);
    private static final Color saturdayColor = new Color(51, 102, 204);

    /**
     * Stays the other-month colour until a weekday method or setMyBackColor replaces it.
     */
    private Color myBackColor = otherMonthColor;
    private LocalDate date;

    public DayButton() {
        setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        setForeground(Color.WHITE);
        setMargin(new java.awt.Insets(2, 2, 2, 2));
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
        // A null date clears the text. Otherwise only the day number shows; for example, the ninth
        // of any month shows "9".
        setText(date == null ? "" : String.valueOf(date.getDayOfMonth()));
    }

    public void setMyBackColor(Color color) {
        myBackColor = color;
    }

    public void toMyBackColor() {
        setBackground(myBackColor);
    }

    public void toSundayColor() {
        setMyBackColor(sundayColor);
        toMyBackColor();
    }

    public void toSaturdayColor() {
        setMyBackColor(saturdayColor);
        toMyBackColor();
    }

    public void toNormaldayColor() {
        setMyBackColor(normaldayColor);
        toMyBackColor();
    }
}
