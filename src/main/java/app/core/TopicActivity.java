package app.core;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one help topic. The "topic" extra is the topic's id resource (for example
 * R.id.topic_entry_creation); its text is the string of the same name with "_text" appended.
 * An unknown topic shows the title only.
 */
public class TopicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.help_title);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        int topic = getIntent().getIntExtra("topic", 0);
        if (topic != 0) {
            int textId = getResources().getIdentifier(getResources().getResourceEntryName(topic) + "_text", "string", getPackageName());
            if (textId != 0) {
                text.setText(textId);
            }
        }
        setContentView(text);
    }
}
