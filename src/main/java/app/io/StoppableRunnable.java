/*
 * A Runnable that also has stop, which NetworkManager uses to end its worker.
 */
package app.io;

public interface StoppableRunnable extends java.lang.Runnable{


    public void stop();
}
