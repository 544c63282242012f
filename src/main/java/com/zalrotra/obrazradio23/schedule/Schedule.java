/*
 * Keeps one day's radio programme list and answers which programme is on now. Entries come first
 * from the database held in MainActivity.db; only when that gives none is the page at
 * MainActivity.scheduleUrl parsed, and its entries are saved back. getCurrentProgram reloads once
 * the calendar day passes scheduleDate, then walks the list in stored order, so that order must be
 * ascending time.
 */
package com.zalrotra.obrazradio23.schedule;

import android.database.Cursor;

import com.zalrotra.obrazradio23.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Schedule {

    /**
     * Set only when the page is fetched; while it is null, isNewDay returns false, so no daily
     * reload happens.
     */
    private Date scheduleDate;
    private ArrayList<ScheduleEntity> scheduleList = new ArrayList<>();


    public Schedule() {
    }

    public Schedule(ArrayList<ScheduleEntity> sList) { scheduleList = sList; }


    public Date getScheduleDate() { return scheduleDate; }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public ArrayList<ScheduleEntity> getScheduleList() {
        return scheduleList;
    }

    public void setScheduleList(ArrayList<ScheduleEntity> scheduleList) {
        this.scheduleList = scheduleList;
    }



    /**
     * Returns the name of the last entry whose start is not after now, assuming the list is in
     * ascending time order; an empty list, or a time before the first entry, gives "".
     */
    public String getCurrentProgram() {

        Calendar c = Calendar.getInstance();
        // Minutes since midnight, e.g. 14:05 gives 14*60+5 = 845, compared with each entry's
        // getMinutes value.
        int time = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

        // The list is cleared first because loadFromDB reads rows only into an empty list.
        if (isNewDay(scheduleDate, new Date())) { scheduleList.clear(); loadSchedule(); }

        // With entries at 360 and 600: at 480 the second is later, so the first is returned; at
        // 700 the last is reached and returned; at 300 the first is already later, giving "".
        for (int i=0; i<scheduleList.size(); i++) {
            int prTime = scheduleList.get(i).getProgramTime().getMinutes();

            if (prTime > time) { return (i > 0) ? scheduleList.get(i-1).getProgramName() : ""; }
            else if ( (time >= prTime) && (i == scheduleList.size() - 1) ) { return scheduleList.get(i).getProgramName(); }

        }

        return "";
    }


    private boolean isNewDay(Date scDate, Date newDate) {
        boolean result = false;

        // Year, then month, then day of month are compared; a later value at any level counts as a
        // new day, an earlier one never does.
        if (scheduleDate != null) {
            if (newDate.getYear() > scDate.getYear()) result = true;
            else if ((newDate.getYear() == scDate.getYear()) && (newDate.getMonth() > scDate.getMonth())) result = true;
            else if ((newDate.getYear() == scDate.getYear()) && (newDate.getMonth() == scDate.getMonth()) && (newDate.getDate() > scDate.getDate()))
                result = true;
        }

        return result;
    }

    private void getTodaySchedule() {

        scheduleDate = new Date();
        Document doc = null;

        try {
            // On an IOException doc stays null and nothing is added, so the list keeps what it
            // held.
            doc = Jsoup.connect(MainActivity.scheduleUrl).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (doc != null) {

            // The four class blocks are appended in this fixed order, which the lookup treats as
            // time order.
            Elements sc = doc.getElementsByClass("noch");

            for (int i=0; i<sc.size(); i++) {

                // get(0) throws if a block lacks a time or cast element, ending the whole parse;
                // the first child node's text is taken, without newlines for the time and without
                // span tags for the name.
                String time = sc.get(i).getElementsByClass("time").get(0).childNode(0).toString().replace("\n", "");
                String name = sc.get(i).getElementsByClass("cast").get(0).childNode(0).toString().replace("<span>", "").replace("</span>", "");

                scheduleList.add(new ScheduleEntity(name, time));

            }


            Elements sc1 = doc.getElementsByClass("utro");

            for (int i=0; i<sc1.size(); i++) {

                String time = sc1.get(i).getElementsByClass("time").get(0).childNode(0).toString().replace("\n", "");
                String name = sc1.get(i).getElementsByClass("cast").get(0).childNode(0).toString().replace("<span>", "").replace("</span>", "");

                scheduleList.add(new ScheduleEntity(name, time));

            }


            sc1 = doc.getElementsByClass("den");

            for (int i=0; i<sc1.size(); i++) {

                String time = sc1.get(i).getElementsByClass("time").get(0).childNode(0).toString().replace("\n", "");
                String name = sc1.get(i).getElementsByClass("cast").get(0).childNode(0).toString().replace("<span>", "").replace("</span>", "");

                scheduleList.add(new ScheduleEntity(name, time));

            }


            sc1 = doc.getElementsByClass("vecher");

            for (int i=0; i<sc1.size(); i++) {

                String time = sc1.get(i).getElementsByClass("time").get(0).childNode(0).toString().replace("\n", "");
                String name = sc1.get(i).getElementsByClass("cast").get(0).childNode(0).toString().replace("<span>", "").replace("</span>", "");

                scheduleList.add(new ScheduleEntity(name, time));

            }


            // An entry whose time did not parse has no place in the day, and would fail the lookup
            // and the save, so it is dropped.
            for (int i=scheduleList.size()-1; i>=0; i--) {
                // Walking from the end lets remove(i) run without shifting entries not yet
                // checked.
                if (scheduleList.get(i).getProgramTime() == null) { scheduleList.remove(i); }
            }

        }

    }


    public void loadFromDB() {

        // Rows are read only into an empty list, so they never pile onto held entries; the cursor
        // and database are closed after.
        if (scheduleList.size() <= 0) {

            Cursor r = MainActivity.db.getAllTodayRecords();

            while (r.moveToNext()) {
                scheduleList.add(new ScheduleEntity(r.getString(r.getColumnIndex("programName")),
                        r.getString(r.getColumnIndex("programTime"))));
            }

            r.close();
            MainActivity.db.close();
        }

    }


    public void saveToDB() {

        for (int i=0; i<scheduleList.size(); i++) {
            // Every entry's time must be non-null here, which the filtering after the fetch
            // ensures.
            MainActivity.db.insertRecord(scheduleList.get(i).getProgramName(), scheduleList.get(i).getProgramTime().getStringTime());
        }
    }


    public void deleteOldRecords() {
        MainActivity.db.deleteOldRecords();
    }

    public void clearTable() {
        MainActivity.db.clearTable();
    }


    public void loadSchedule() {

        // The network is tried only when the database gives nothing; if the fetch fails too,
        // saveToDB inserts nothing.
        loadFromDB();

        if (getScheduleList().size() <= 0) {
            getTodaySchedule();
            saveToDB();
            deleteOldRecords();
        }

    }

}
