package app.mqtt.packet;

import com.vaadin.shared.ui.datefield.DateTimeResolution;
import com.vaadin.ui.DateTimeField;

/**
 * A date and time field down to the second.
 */
public class DateTimePicker extends DateTimeField {

    public DateTimePicker() {
        setResolution(DateTimeResolution.SECOND);
        setDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
