package unnamed;

/**
 * Marks the editor that CanvasView tells of its size changes; CanvasView casts it to LayoutEditor.
 */
public interface SizeChangeListener {
}
