// Stand-in for the host platform: an open transaction scope; closing it commits unless marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean outermost;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean outermost) {
        this.outermost = outermost;
    }

    public void markRollback() {
        rollback = true;
        TX.markRollbackOnly();
    }

    public boolean isRollback() {
        return rollback;
    }

    public void end() {
        close();
    }

    public void commit() {
        close();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(this, outermost);
        }
    }
}
