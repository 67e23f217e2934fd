package GalreFen;

/**
* Represents a function that accepts one argument and produces a boolean result.
*/
public interface Function{

    /**
     * Applies this function to the given argument.
     *
     * @param object the function argument
     * @return the function result
     */
    boolean apply(Object object);
}
