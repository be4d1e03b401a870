/*
 * Date-and-time picker dialog that stops the user from choosing a moment in the past. Both pickers
 * start at the current date, and every date or time change runs checkTime, which rebuilds the
 * chosen moment with getDate and snaps both pickers back to now if it is earlier. Both buttons
 * only dismiss by default; callers replace their listeners and read the result with getDate.
 */
package com.velvarex.velvarex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.velvarex.velvarex.views.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarPickerDialog extends Dialog {

	private DatePicker datePicker;
	private TimePicker timePicker;
	
	private Button btnSet;
	private Button btnCancel;

	public CalendarPickerDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calendar_picker_dialog);

		datePicker = (DatePicker) findViewById(R.id.calendarPickerDatePicker);

		timePicker = (TimePicker) findViewById(R.id.calendarPickerTimePicker);
		// The time picker shows hours 0 to 23, which matches getDate reading getCurrentHour into
		// HOUR_OF_DAY.
		timePicker.setIs24HourView(true);
		
		btnSet = (Button) findViewById(R.id.calendarPickerSet);
		btnCancel = (Button) findViewById(R.id.calendarPickerCancel);

		btnSet.setOnClickListener(dismissListener);
		btnCancel.setOnClickListener(dismissListener);
	
		GregorianCalendar gc = new GregorianCalendar();
        datePicker.init(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH), datePickerListener);
        timePicker.setOnTimeChangedListener(onTimeChangedListener);
	}
	
	private DatePicker.OnDateChangedListener datePickerListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			checkTime();
		}
	};
	
	private TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			checkTime();
		}
	};
	
	/**
	 * Swapped in while checkTime moves the time picker, so that setting the minute and then the
	 * hour does not re-enter checkTime with a half-updated time.
	 */
	private TimePicker.OnTimeChangedListener onTimeChangedListenerDoNothing = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			/** Do nothing */
		}
	};
	
	private void checkTime(){
        GregorianCalendar gc = getDate();
        GregorianCalendar current = new GregorianCalendar();
        // Example: with now at 10:45 today and the pickers showing 10:30 today, the chosen moment
        // is earlier, so both pickers are reset to today at 10:45.
        if(gc.before(current)){
        	datePicker.updateDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
        	timePicker.setOnTimeChangedListener(onTimeChangedListenerDoNothing);
        	timePicker.setCurrentMinute(current.get(Calendar.MINUTE));
        	timePicker.setCurrentHour(current.get(Calendar.HOUR_OF_DAY));
        	timePicker.setOnTimeChangedListener(onTimeChangedListener);
        }
	}
	
	private View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Starts from the current instant, so seconds and milliseconds come from now and only the
	 * minute, hour, year, day and month come from the pickers; the month is the zero-based value
	 * that Calendar also uses.
	 */
	public GregorianCalendar getDate() {
		GregorianCalendar date = new GregorianCalendar();
		date.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		date.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		
		date.set(Calendar.YEAR, datePicker.getYear());
		date.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		date.set(Calendar.MONTH, datePicker.getMonth());
		
		return date;
	}
	
	public void setSetButtonText(String text){
		btnSet.setText(text);
	}
	
	public void setCancelButtonText(String text){
		btnCancel.setText(text);
	}
	
	/**
	 * Replaces the default dismissing listener, so a listener set here must call dismiss itself if
	 * the dialog should close.
	 */
	public void setOnSetClickListener(View.OnClickListener onClickListener){
		btnSet.setOnClickListener(onClickListener);
	}
	
	public void setOnSetLongClickListener(View.OnLongClickListener onLongClickListener){
		btnSet.setOnLongClickListener(onLongClickListener);
	}
	
	public void setOnCancelClickListener(View.OnClickListener onClickListener){
		btnCancel.setOnClickListener(onClickListener);
	}
	
	public void setOnCancelLongClickListener(View.OnLongClickListener onLongClickListener){
		btnCancel.setOnLongClickListener(onLongClickListener);
	}
}
