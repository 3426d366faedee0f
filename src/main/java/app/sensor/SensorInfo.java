/*
 * Wraps an Android Sensor so a list of sensors can be sorted by type number and shown as text in
 * two layouts. describe builds a detailed summary of type, optional name, reporting mode, wake-up
 * flag, max delay and maximum range, with its sections joined by newlines or spaces. toString
 * gives a shorter label that starts with the name. The static helper uses a bit mask to force
 * either flag to false before delegating to describe.
 */
package app.sensor;

import android.hardware.Sensor;

public final class SensorInfo implements Comparable {
    public final Sensor sensor;

    @Override
    public int compareTo(Object other) {
        SensorInfo sensorInfo = (SensorInfo) other;
        // Subtracting type numbers sorts ascending by type, so two sensors of the same type
        // compare as equal; a non-SensorInfo argument makes the cast throw ClassCastException.
        return this.sensor.getType() - sensorInfo.sensor.getType();
    }

    public SensorInfo(Sensor sensor) {
        this.sensor = sensor;
    }

    /**
     * Bit 1 of the mask forces includeName off and bit 2 forces singleLine off; for example, mask
     * 3 discards both passed flags and yields a multi-line text without the name.
     */
    public static String describeWithDefaults(SensorInfo sensorInfo, boolean includeName, boolean singleLine, int defaultMask) {
        if ((defaultMask & 1) != 0) {
            includeName = false;
        }
        if ((defaultMask & 2) != 0) {
            singleLine = false;
        }
        return sensorInfo.describe(includeName, singleLine);
    }

    public final String describe() {
        return describeWithDefaults(this, false, false, 3);
    }

    public final String describe(boolean includeName, boolean singleLine) {
        String reportingModeName;
        // The separator is also appended after the last section, so the result always ends with a
        // space or newline.
        String separator = singleLine ? " " : "\n";
        StringBuilder sb = new StringBuilder();
        sb.append(this.sensor.getStringType());
        sb.append(", #");
        sb.append(this.sensor.getType());
        if (includeName) {
            sb.append(" \"");
            sb.append(this.sensor.getName());
            sb.append("\"");
        }
        sb.append(separator);
        int reportingMode = this.sensor.getReportingMode();
        if (reportingMode == Sensor.REPORTING_MODE_CONTINUOUS) {
            reportingModeName = "Continuous";
        } else if (reportingMode == Sensor.REPORTING_MODE_ON_CHANGE) {
            reportingModeName = "OnChange";
        } else if (reportingMode == Sensor.REPORTING_MODE_ONE_SHOT) {
            reportingModeName = "OneShot";
        } else if (reportingMode == Sensor.REPORTING_MODE_SPECIAL_TRIGGER) {
            reportingModeName = "SpecialTrigger";
        } else {
            // An unrecognised mode adds no text, so that section holds at most ", Wakeup".
            reportingModeName = "";
        }
        sb.append(reportingModeName);
        if (this.sensor.isWakeUpSensor()) {
            sb.append(", Wakeup");
        }
        sb.append(separator);
        sb.append("Max Delay: ");
        sb.append(this.sensor.getMaxDelay());
        sb.append(" us");
        sb.append(separator);
        sb.append("Maximum Range: ");
        sb.append(this.sensor.getMaximumRange());
        sb.append(separator);
        return sb.toString();
    }

    @Override
    public String toString() {
        String reportingModeName;
        StringBuilder sb = new StringBuilder();
        sb.append(this.sensor.getName());
        sb.append("\n");
        sb.append("#");
        sb.append(this.sensor.getType());
        if (this.sensor.isWakeUpSensor()) {
            sb.append(", ");
            sb.append("WAKEUP");
        }
        sb.append(", ");
        int reportingMode = this.sensor.getReportingMode();
        if (reportingMode == Sensor.REPORTING_MODE_CONTINUOUS) {
            reportingModeName = "CONTINUOUS";
        } else if (reportingMode == Sensor.REPORTING_MODE_ON_CHANGE) {
            reportingModeName = "ON_CHANGE";
        } else if (reportingMode == Sensor.REPORTING_MODE_ONE_SHOT) {
            reportingModeName = "ONE_SHOT";
        } else if (reportingMode == Sensor.REPORTING_MODE_SPECIAL_TRIGGER) {
            reportingModeName = "SPECIAL_TRIGGER";
        } else {
            // Unlike describe, an unknown mode is spelled out here instead of left blank.
            reportingModeName = "UNKNOWN REPORTING MODE!";
        }
        sb.append(reportingModeName);
        return sb.toString();
    }
}
