package app.core;

/** An error sent with an analytics event: id, code, who caused it, message. */
public final class ErrorReport {
    public enum Category { USER, OTHER }

    final String id;
    final String code;
    final Category category;
    final String message;

    public ErrorReport(String id, String code, Category category, String message) {
        this.id = id;
        this.code = code;
        this.category = category;
        this.message = message;
    }

    @Override
    public String toString() {
        return id + "/" + code + "/" + category + ": " + message;
    }
}
