/*
 * A mutable record for one activation log line; sendBugReport prints its index and value. The
 * setters return self, so calls chain on one entry.
 */
package game.syronor.activation;

public class LogEntry {

    public int index;
    public String key;

    public String value;

    public boolean flag;
    /**
     * self starts as this, so getInstance and every setter return this same object.
     */
    private LogEntry self = this;

    public LogEntry getInstance() {
        if (self == null)
        {
            self = new LogEntry();
        }
        return self;
    }
    public LogEntry setIndex(int index) {
        this.index = index;
        return self;
    }
    public LogEntry setKey(String key) {
        this.key = key;
        return self;
    }
    public LogEntry setFlag(boolean flag) {
        this.flag = flag;
        return self;
    }
    public LogEntry setValue(String value) {
        this.value = value;
        return self;

    }
}
