package com.brirenex.commons.semantic;

import java.sql.Timestamp;
import java.util.Date;

public class TimestampWrapper extends Timestamp {

    public TimestampWrapper(long time) {
        super(time);
    }

    public TimestampWrapper(String value, String specificDate, boolean start) {
        // lets set-up the timestamp as current time
        super(new Date().getTime());

        // set it again as a date (uses a date parse algorithm)
        Date d = new DateWrapper(value, specificDate, start);
        this.setTime(d.getTime());
    }
}
