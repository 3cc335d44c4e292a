/*
 * A dialog preference for picking a time of day, stored as an HH:mm string such as 07:30.
 * onSetInitialValue loads the saved string into curtime, falling back to the XML default or to
 * 07:00. onCreateDialogView builds a 24-hour TimePicker, and onBindDialogView sets it from
 * curtime. onDialogClosed saves the picked time only when OK was pressed and the change listener
 * accepts it. getSummary shows the current value.
 */
package tv.welbevio.netweatherradarextra;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class nwtimepicker extends DialogPreference {
    /**
     * Created anew each time the dialog opens, and null until then.
     */
    private TimePicker picker=null;
    private  String curtime;

    public nwtimepicker(Context context) {
        this(context, null);

    }

    public nwtimepicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public nwtimepicker(Context ctxt, AttributeSet attrs,
                                    int defStyle) {
        super(ctxt, attrs, defStyle);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);





        // Expects curtime in hour:minute form. A value with no colon or with non-numeric parts
        // makes this throw.
        String[] parts = curtime.split(":");
        picker.setCurrentHour(Integer.parseInt(parts[0]));
        picker.setCurrentMinute(Integer.parseInt(parts[1]));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

if (positiveResult) {
    // Zero-pads both parts: hour 7 and minute 5 become 07 and 05, so 07:05 is stored.
    String chour = Integer.toString(picker.getCurrentHour());
    if (chour.length()<2) {
        chour = "0"+chour;
    }
    String cmin = Integer.toString(picker.getCurrentMinute());
    if (cmin.length()<2) {
        cmin = "0"+cmin;
    }
    curtime = chour+":"+cmin;
    // The value is saved, and the summary refreshed through notifyChanged, only when the listener
    // accepts it.
    if (callChangeListener(this.curtime)) {
        persistString(this.curtime);
        notifyChanged();
    }
}
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The android:defaultValue from XML, read as a string, reaches onSetInitialValue as
        // defaultValue.
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {

    // In both branches the saved string wins. The default is used only when nothing has been
    // persisted.
    if (restore) {
if (defaultValue == null) {
    curtime = getPersistedString("07:00");
}else{
    curtime = getPersistedString((String)defaultValue);
}
    }else{
        if (defaultValue == null) {
            curtime = getPersistedString("07:00");
        }else{
            curtime = getPersistedString((String)defaultValue);
        }
    }
        setSummary(getSummary());
    }

    /**
     * Pads each part to two digits, so a stored 7:5 shows as 07:05. Returns null before any value
     * is set.
     */
    public CharSequence getSummary() {
        if (this.curtime==null){
            return(null);
        }else{

            String[] parts  = curtime.split(":");
            String chour = parts[0];
            if (chour.length()<2) {
                 chour = "0"+chour;
            }
            String cmin = parts[1];
            if (cmin.length()<2) {
                cmin = "0"+cmin;
            }
            return(chour+":"+cmin);
        }
    }
}
