/*
 * Shows an ApplicationErrorReport from the intent's EXTRA_BUG_REPORT extra as dumped text and lets
 * the user add a message and send it. When sending, the report is read from the intent again. Only
 * crash and ANR reports are sent, ANRs through saveAnr and crashes through saveError, after which
 * a toast appears and the activity finishes. A missing report, or one of any other type, shows the
 * empty-report toast and keeps the screen open.
 */
package hu.pj.updater;

import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.StringBuilderPrinter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.install.ServerReporter;
import app.ui2.BaseActivity;

public class ErrorActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);

        ApplicationErrorReport report = getIntent().getParcelableExtra(Intent.EXTRA_BUG_REPORT);
        if (report != null)
        {
            StringBuilder errorTextBuilder = new StringBuilder();
            // dump writes the report's fields through the printer into the builder, using "\n" as
            // the prefix.
            report.dump(new StringBuilderPrinter(errorTextBuilder), "\n");
            ((TextView) findViewById(R.id.stackTrace_textView)).setText(errorTextBuilder);
        }
    }

    public void onSendClicked(View view)
    {
        ApplicationErrorReport report = getIntent().getParcelableExtra(Intent.EXTRA_BUG_REPORT);
        if (report != null && isReportable(report))
        {
            Editable message = ((EditText) findViewById(R.id.userMessage_editText)).getText();

            if (report.type == ApplicationErrorReport.TYPE_ANR)
                ServerReporter.saveAnr(report, message, this);
            
            else
                ServerReporter.saveError(report, message, this);

            Toast.makeText(this, R.string.error_reporting, Toast.LENGTH_LONG).show();

            finish();
        }
        else
            Toast.makeText(this, R.string.empty_error_report, Toast.LENGTH_LONG).show();
    }

    private static boolean isReportable(ApplicationErrorReport report)
    {
        int type = report.type;
        return type == ApplicationErrorReport.TYPE_CRASH || type == ApplicationErrorReport.TYPE_ANR;
    }
}
