/*
 * A month calendar panel: a top bar holds a today button, year and month combo boxes and previous
 * and next month buttons, and below it six week rows of seven day buttons each. Every way of
 * moving through months (the combos, the arrow buttons, the today button) ends in selectDate,
 * which rebuilds the grid through showMonth and then highlights and focuses the button of the
 * chosen day. The selected date lives in selectedDay and is also updated when a day button gains
 * focus, using the year and month the combos show. Callers read it with getSelectedDate or hear
 * button presses through addActionListener.
 */
package org.torverio.timcard.client;

import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class BigCalendar extends javax.swing.JPanel {
    /**
     * The six rows of the grid, top to bottom; get reaches every day button through them, by row
     * and then column.
     */
    private WeekPanel[] weeks;
    private DayButton[] dayButtons;
    private LocalDate selectedDay;
    /**
     * The month the grid was last built for; it is null until the first showMonth call, so that
     * first call never takes the early return.
     */
    private YearMonth shownMonth;

    public BigCalendar() {
        weeks = new WeekPanel[6];
        dayButtons = new DayButton[42];
        selectedDay = LocalDateTime.now().toLocalDate();
        initComponents();
        weeks[0] = week0;
        weeks[1] = week1;
        weeks[2] = week2;
        weeks[3] = week3;
        weeks[4] = week4;
        weeks[5] = week5;
        // Each of the 42 buttons starts in the other-month colour, and focus drives the highlight:
        // gaining focus marks a button selected and may update selectedDay, losing it restores the
        // button's own colour.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                DayButton button = get(i, j);
                button.setMyBackColor(DayButton.otherMonthColor);
                button.toMyBackColor();
                button.addFocusListener(new FocusListener() {
                    @Override
                    public void focusGained(FocusEvent e) {
                        onButtonSelcted(button);
                    }
                    @Override
                    public void focusLost(FocusEvent e) {
                        onButtonUnselected(button);
                    }
                });
            }
        }
        LocalDateTime currentTime = LocalDateTime.now();
        int year = currentTime.getYear();
        // Eleven years, from five before the current year to five after it, so selectDate on a
        // date outside that range cannot find its year in the combo.
        for (int i = year-5; i < year+6; i++) {
            yearSelecter.addItem(String.valueOf(i));
        }
        // The year list is filled first. Adding to an empty combo selects that item and fires its
        // listener, and while the month list is still empty that call stops at the null check in
        // onYearMonthChanged. The first month item then shows January of the earliest year, so
        // today is selected afterwards.
        for (int i = 1; i < 13; i++) {
            monthSelecter.addItem(String.valueOf(i));
        }
        // Runs last, after both combos are filled, so the grid is built for today's month.
        selectDate(currentTime.toLocalDate());
    }
    
    public LocalDate getSelectedDate() {
        return selectedDay;
    }
    
    /**
     * Goes back to the colour the button last stored for itself (weekday, weekend or other month),
     * dropping the selected colour.
     */
    public void onButtonUnselected(DayButton target) {
        target.toMyBackColor();
    }

    /**
     * Any button is painted selected, but selectedDay only changes when the button shows a day
     * number; the date is then built from the combos' year and month and that number, so the
     * combos must already show the grid's month.
     */
    public void onButtonSelcted(DayButton target) {
        target.setBackground(DayButton.selectedColor);
        if (target.getText().length() > 0) {
            int year = Integer.valueOf(yearSelecter.getSelectedItem().toString());
            int month = Integer.valueOf(monthSelecter.getSelectedItem().toString());
            int day = Integer.valueOf(target.getText());
            selectedDay = LocalDate.of(year, month, day);
            System.out.println(selectedDay.toString());
        }
    }
    
    /**
     * Row 0 to 5, column 0 to 6, with column 0 being Sunday as showMonth lays them out; any other
     * index, or a row that gives no button, raises IndexOutOfBoundsException.
     */
    public DayButton get(int week, int day) {
        DayButton rvalue = null;
        if (week > -1 && week < 6 && day > -1 && day < 7) {
            rvalue = weeks[week].getButton(day);
        }
        if (rvalue == null) {
            throw new IndexOutOfBoundsException();
        }
        return rvalue;
    }
    
    /**
     * The same listener is added to each of the 42 buttons, blank ones included.
     */
    public void addActionListener(ActionListener listener) {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                get(i,j).addActionListener(listener);
            }
        }
    }
    
    /**
     * Rebuilds the grid for the month of the given date. It does nothing when the grid already
     * shows that month, or is being built for it.
     */
    public void showMonth(LocalDate yearMonth) {
        if (YearMonth.from(yearMonth).equals(shownMonth)) {
            return;
        }
        // Stored before the combos are set, so that their listeners, which call back into this
        // method, already see this month and stop.
        shownMonth = YearMonth.from(yearMonth);
        // Clears the whole grid first, so cells outside the new month keep no day from the month
        // shown before.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                DayButton button = get(i, j);
                button.setMyBackColor(DayButton.otherMonthColor);
                button.toMyBackColor();
                button.setDate(null);
            }
        }
        // Setting either combo fires its item listener, which runs onYearMonthChanged, selectDate
        // and this method again. The early return at the top ends that re-entry once the month
        // the combos show is the one being built.
        yearSelecter.setSelectedItem(String.valueOf(yearMonth.getYear()));
        monthSelecter.setSelectedItem(String.valueOf(yearMonth.getMonthValue()));
        // The date's own day is dropped for the first of the month only on the calendar; the time
        // is midnight in the system zone, and the conversion is there to use the DAY_OF_WEEK
        // field.
        LocalDateTime targetMonth = LocalDateTime.of(yearMonth, LocalTime.of(0, 0));
        
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = ZonedDateTime.of(targetMonth, zone);
        GregorianCalendar calendar = GregorianCalendar.from(zonedDateTime);

        // The month's length, e.g. 29 for a leap-year February.
        int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int weekCount = 0;
        
        for (int day = 1; day <= maxDay; day++) {
            calendar.set(Calendar.DAY_OF_MONTH, day);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so Sunday lands in column 0 and
            // Saturday in column 6.
            DayButton button = get(weekCount, dayOfWeek - 1);
            button.setDate(yearMonth.withDayOfMonth(day));
            
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    button.toSundayColor();
                    break;
                case Calendar.SATURDAY:
                    button.toSaturdayColor();
                    break;
                default:
                    button.toNormaldayColor();
                    break;
            }
            
            // A new row starts after each Saturday. For a 31-day month whose first day is a
            // Saturday, day 1 sits in row 0, days 2 to 8 in row 1, and so on, until days 30 and 31
            // end up in row 5, which is why six rows are needed.
            if (dayOfWeek == Calendar.SATURDAY) {
                weekCount++;
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        toToday = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();
        yearSelecter = new javax.swing.JComboBox<>();
        monthSelecter = new javax.swing.JComboBox<>();
        jSeparator1 = new javax.swing.JSeparator();
        btnPrevMonth = new javax.swing.JButton();
        btnNextMonth = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        week0 = new org.torverio.timcard.client.WeekPanel();
        week1 = new org.torverio.timcard.client.WeekPanel();
        week2 = new org.torverio.timcard.client.WeekPanel();
        week3 = new org.torverio.timcard.client.WeekPanel();
        week4 = new org.torverio.timcard.client.WeekPanel();
        week5 = new org.torverio.timcard.client.WeekPanel();

        setBackground(new java.awt.Color(0, 153, 153));
        setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(new java.awt.Color(0, 0, 0));
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 1));

        toToday.setBackground(new java.awt.Color(0, 153, 153));
        toToday.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        toToday.setText("今日");
        toToday.setMargin(new java.awt.Insets(2, 2, 2, 2));
        toToday.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                toTodayActionPerformed(evt);
            }
        });
        jPanel1.add(toToday);
        jPanel1.add(jSeparator2);

        yearSelecter.setBackground(new java.awt.Color(0, 153, 153));
        yearSelecter.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        yearSelecter.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                yearSelecterItemStateChanged(evt);
            }
        });
        jPanel1.add(yearSelecter);

        monthSelecter.setBackground(new java.awt.Color(0, 153, 153));
        monthSelecter.setFont(new java.awt.Font("MS UI Gothic", 0, 18)); // NOI18N
        monthSelecter.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                monthSelecterItemStateChanged(evt);
            }
        });
        jPanel1.add(monthSelecter);
        jPanel1.add(jSeparator1);

        btnPrevMonth.setBackground(new java.awt.Color(0, 153, 153));
        btnPrevMonth.setIcon(new javax.swing.ImageIcon(getClass().getResource("/left.png"))); // NOI18N
        btnPrevMonth.setMargin(new java.awt.Insets(3, 5, 3, 5));
        btnPrevMonth.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrevMonthActionPerformed(evt);
            }
        });
        jPanel1.add(btnPrevMonth);

        btnNextMonth.setBackground(new java.awt.Color(0, 153, 153));
        btnNextMonth.setIcon(new javax.swing.ImageIcon(getClass().getResource("/right.png"))); // NOI18N
        btnNextMonth.setMargin(new java.awt.Insets(3, 5, 3, 5));
        btnNextMonth.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextMonthActionPerformed(evt);
            }
        });
        jPanel1.add(btnNextMonth);

        add(jPanel1, java.awt.BorderLayout.PAGE_START);

        jPanel2.setBackground(new java.awt.Color(0, 0, 0));
        // One grid column of six rows, one row per WeekPanel, in the same order as the weeks
        // array.
        jPanel2.setLayout(new java.awt.GridLayout(6, 1));
        jPanel2.add(week0);
        jPanel2.add(week1);
        jPanel2.add(week2);
        jPanel2.add(week3);
        jPanel2.add(week4);
        jPanel2.add(week5);

        add(jPanel2, java.awt.BorderLayout.CENTER);
    }// </editor-fold>                        

    private void btnNextMonthActionPerformed(java.awt.event.ActionEvent evt) {                                             
        // LocalDate clamps the day when the next month is shorter, so January 31 becomes the last
        // day of February.
        LocalDate target = selectedDay.plusMonths(1);
        selectDate(target);
    }                                            

    private void btnPrevMonthActionPerformed(java.awt.event.ActionEvent evt) {                                             
        LocalDate target = selectedDay.minusMonths(1);
        selectDate(target);
    }                                            

    private void toTodayActionPerformed(java.awt.event.ActionEvent evt) {                                        
        LocalDate today = LocalDate.now();
        selectDate(today);
    }                                       

    private void yearSelecterItemStateChanged(java.awt.event.ItemEvent evt) {                                              
        onYearMonthChanged();
    }                                             

    private void monthSelecterItemStateChanged(java.awt.event.ItemEvent evt) {                                               
        onYearMonthChanged();
    }                                              

    private void onYearMonthChanged() {
        // Either combo can be empty while the constructor is still filling them; without this
        // check the casts and parsing below would fail.
        if (yearSelecter.getSelectedItem() == null || monthSelecter.getSelectedItem() == null) {
            return;
        }
        LocalDate firstDay = LocalDate.of(
                Integer.valueOf((String)yearSelecter.getSelectedItem()),
                Integer.valueOf((String)monthSelecter.getSelectedItem()),
                1);
        // keep the selected day within the length of the chosen month
        LocalDate target = firstDay.withDayOfMonth(
                Math.min(selectedDay.getDayOfMonth(), firstDay.lengthOfMonth()));
        selectDate(target);
    }
    
    /**
     * Builds the grid for the date's month, then looks for the button whose text equals the day
     * number and paints it selected and asks for its focus.
     */
    public void selectDate(LocalDate targetDate) {
        showMonth(targetDate);
        int day = targetDate.getDayOfMonth();
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                DayButton btn = get(row, col);
                String dayString = btn.getText();
                if (dayString.length() > 0) {
                    int iday = Integer.valueOf(dayString);
                    if (iday == day) {
                        btn.setBackground(DayButton.selectedColor);
                        btn.requestFocus();
                        // Leaves only the column loop; the row loop still goes on, but day numbers
                        // do not repeat within one month, so no second button can match.
                        break;
                    }
                }
            }
        }
        // Set last, so the date passed in wins over any value that nested calls from the combo
        // listeners wrote meanwhile.
        selectedDay = targetDate;
    }
    
    // Variables declaration - do not modify                     
    private javax.swing.JButton btnNextMonth;
    private javax.swing.JButton btnPrevMonth;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JComboBox<String> monthSelecter;
    private javax.swing.JButton toToday;
    private org.torverio.timcard.client.WeekPanel week0;
    private org.torverio.timcard.client.WeekPanel week1;
    private org.torverio.timcard.client.WeekPanel week2;
    private org.torverio.timcard.client.WeekPanel week3;
    private org.torverio.timcard.client.WeekPanel week4;
    private org.torverio.timcard.client.WeekPanel week5;
    private javax.swing.JComboBox<String> yearSelecter;
    // End of variables declaration                   
}
