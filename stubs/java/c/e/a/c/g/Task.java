// Stand-in for the gms Task: a finished result or failure; added listeners run at once.
package c.e.a.c.g;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    /** addOnSuccessListener */
    public Task<T> f(f_2<? super T> listener) {
        if (error == null) {
            listener.b(result);
        }
        return this;
    }

    /** addOnFailureListener */
    public Task<T> d(e_2 listener) {
        if (error != null) {
            listener.d(error);
        }
        return this;
    }
}
