/*
 * Holds one service reply: a state string, a description and a typed payload.
 */
package ir.nordetor.biyab.Service;

public class ServiceResault<T> {
    public String state;
    public String description;

    public Class<T> getResultType() {
        return (Class<T>) data.getClass();
    }
    public T data;
}
