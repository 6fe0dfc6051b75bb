/*
 * Records a chain of labelled, back-to-back timed segments and formats them as a tracking message.
 * measureStart opens a segment at the current time. measureContinue closes the latest segment and
 * opens the next at the same instant. measureEnd closes the latest segment and stores the span
 * from the first start. A positive total blocks further start or continue calls.
 */
package ru.cn.statistics;

import java.util.ArrayList;

public final class TimeMeasure {

    private final ArrayList<MeasureObject> measureObjects = new ArrayList<>();
    private long totalTime;

    public String getMessage(TrackingApi.TypeOfMeasure typeOfMeasure) {
        StringBuilder builder = new StringBuilder();
        switch (typeOfMeasure) {
            case TIME_OF_CONTENT_LOADING:
                builder.append("content_url=");
                for (MeasureObject object : measureObjects) {
                    builder.append(object.param);
                    // The comma is skipped by reference identity with the last element, so params
                    // a and b yield content_url=a,b.
                    if (measureObjects.get(measureObjects.size() - 1) != object) builder.append(',');
                }
                break;
            case VIDEO_BANNER_LOAD:
            case PRELOADER_BANNER_LOAD:
                builder.append("network=");
                for (MeasureObject object : measureObjects) {
                    builder.append(object.param);
                    if (measureObjects.get(measureObjects.size() - 1) != object) builder.append(',');
                }
                break;
        }
        // Other measure types leave the builder empty, so time= then comes first. For example,
        // params a,b with durations 120 and 80 give content_url=a,b;time=120,80.
        if (builder.length() > 0) builder.append(';');
        builder.append("time=");
        for (MeasureObject object : measureObjects) {
            builder.append(object.timeElapsed());
            if (measureObjects.get(measureObjects.size() - 1) != object) builder.append(',');
        }
        return builder.toString();
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void measureContinue(String subTarget) {
        // Only a positive total counts as ended, so an end in the same millisecond as the first
        // start still permits continuing.
        if (totalTime > 0) {
            throw new IllegalStateException("Attempt to continue ended measurement");
        }
        final long timeStamp = System.currentTimeMillis();
        // A prior measureStart is required; on an empty list this get throws
        // IndexOutOfBoundsException.
        final MeasureObject currentObject = measureObjects.get(measureObjects.size() - 1);
        currentObject.setEndTime(timeStamp);
        measureObjects.add(new MeasureObject(subTarget, timeStamp));
    }

    public void measureEnd() {
        final long timeStamp = System.currentTimeMillis();
        final MeasureObject currentObject = measureObjects.get(measureObjects.size() - 1);
        currentObject.setEndTime(timeStamp);
        // A first start at 1000 and an end at 1200 give a total of 200.
        totalTime = timeStamp - measureObjects.get(0).startTime;
    }

    public void measureStart(String subTarget) {
        if (totalTime > 0) {
            throw new IllegalStateException("Attempt to start ended measurement");
        }
        final long timeStamp = System.currentTimeMillis();
        measureObjects.add(new MeasureObject(subTarget, timeStamp));
    }

    private static final class MeasureObject {
        final long startTime;
        private long endTime;
        final String param;

        MeasureObject(String param, long startTime) {
            this.startTime = startTime;
            this.param = param;
        }

        void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        long timeElapsed() {
            return endTime - startTime;
        }
    }
}
