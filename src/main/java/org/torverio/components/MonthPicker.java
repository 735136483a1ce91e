/*
 * Lets the user pick a year and month from two dropdowns that start at the current year and month.
 * Each dropdown change first recomputes selectedYearMonth from both dropdowns and then calls the
 * abstract onYearMonthChanged, so the subclass sees a value consistent with the visible choice.
 * The getters and setters work on the dropdown models as strings, and all of them need drawContent
 * to have run.
 */
package org.torverio.components;

import java.time.LocalDateTime;
import java.util.ArrayList;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.model.Model;
import org.torverio.TorverioContentHolder;
import org.torverio.TorverioPage;

public abstract class MonthPicker extends TorverioContentHolder
{
    private ArrayList<String> yearList;
    private DropDownChoice yearSelecter;
    private ArrayList<String> monthList;
    private DropDownChoice monthSelecter;
    private Label yearmonthCaption;
    private LocalDateTime selectedYearMonth;

    public MonthPicker(String id, TorverioPage page)
    {
        super(id, page);
    }

    @Override
    public void drawContent()
    {
        LocalDateTime currentTime = LocalDateTime.now();

        yearList = new ArrayList<>();
        int thisyear = currentTime.getYear();
        // Offers eleven years centred on the current one: for a current year Y the list runs from
        // Y-5 to Y+5.
        for (int i = thisyear - 5; i <= thisyear + 5; i++)
        {
            yearList.add(String.valueOf(i));
        }
        yearSelecter = new DropDownChoice<>("year", yearList);
        yearSelecter.add(new AjaxFormComponentUpdatingBehavior("change")
        {
            @Override
            protected void onUpdate(AjaxRequestTarget target)
            {
                setSelectedYearMonth();
                onYearMonthChanged(target);
            }
        });

        // The model is a String so it matches an entry of the string list and the current year
        // appears preselected.
        yearSelecter.setDefaultModel(Model.of("" + thisyear));
        add(yearSelecter);

        monthList = new ArrayList<>();
        // Months are listed as "1" to "12" without leading zeros, matching the unpadded value
        // written into the model below.
        for (int i = 1; i <= 12; i++)
        {
            monthList.add(String.valueOf(i));
        }
        monthSelecter = new DropDownChoice<>("month", monthList);
        monthSelecter.add(new AjaxFormComponentUpdatingBehavior("change")
        {
            @Override
            protected void onUpdate(AjaxRequestTarget target)
            {
                setSelectedYearMonth();
                onYearMonthChanged(target);
            }
        });
        int currentMonth = currentTime.getMonthValue();
        monthSelecter.setDefaultModel(Model.of("" + currentMonth));
        add(monthSelecter);
        yearmonthCaption = new Label("yearmonthCaption", Model.of(this.getSentence("年/月")));
        add(yearmonthCaption);
    }

    public void setLabelCaption(String caption)
    {
        yearmonthCaption.setDefaultModelObject(this.getSentence(caption));
    }

    public void setSelectedYearMonth()
    {
        // Parses both dropdown strings and fixes the day to 1 at 00:00; with month "3" chosen the
        // result is the first day of month 3 at midnight. selectedYearMonth stays null until the
        // first dropdown change.
        selectedYearMonth = LocalDateTime.of(Integer.valueOf(yearSelecter.getDefaultModelObjectAsString()), Integer.valueOf(monthSelecter.getDefaultModelObjectAsString()), 1, 0, 0);
    }

    @Override
    public String getTitle()
    {
        return this.getSentence("年月の選択");
    }

    @Override
    public void initializeMenu()
    {
    }

    public void setYear(int year)
    {
        // Only the dropdown model changes; selectedYearMonth is not recomputed and
        // onYearMonthChanged is not called.
        yearSelecter.setDefaultModelObject(String.valueOf(year));
    }

    public int getYear()
    {
        return Integer.valueOf(yearSelecter.getDefaultModelObjectAsString());
    }

    public void setMonth(int month)
    {
        monthSelecter.setDefaultModelObject(String.valueOf(month));
    }

    public int getMonth()
    {
        return Integer.valueOf(monthSelecter.getDefaultModelObjectAsString());
    }

    public abstract void onYearMonthChanged(AjaxRequestTarget target);
}
