/*
 * Defines an unchecked exception whose four constructors pass message and cause straight to
 * RuntimeException, so throwing it needs no throws clause.
 */
package de.fentaro.gwx4;

public class Defect extends RuntimeException {

    public Defect() {
    }

    public Defect(String detailMessage) {
        super(detailMessage);
    }

    public Defect(Throwable throwable) {
        super(throwable);
    }

    public Defect(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
