package app.core;

/**
 * The help screen of QrCodeReaderActivity's menu: a TopicActivity for the "topic" extra.
 */
public class HelpActivity extends TopicActivity {
}
