/**
 * Abstract subclass of BaseCanvas that adds no members of its own.
 */
public abstract class BaseLayer extends BaseCanvas {

}
