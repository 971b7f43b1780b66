package ixvilor.movil.simbrocam;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date field for layouts: shows a date as yyyy-MM-dd, and a tap opens a date picker on it.
 */
public class DateDisplayPicker extends TextView implements DatePickerDialog.OnDateSetListener {

	public DateDisplayPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				try {
					cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(getText().toString()));
				} catch (Exception e) {
					// no date yet: today
				}
				new DatePickerDialog(getContext(), DateDisplayPicker.this, cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
	}
}
