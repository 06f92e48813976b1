/*
 * Acts as a draw node. When its painter is the EMPTY painter, it fills the area with a color, if
 * one is specified. Otherwise it reuses a cached layer while size, layout direction and painter
 * are unchanged, or records a new layer by observing reads, and draws that layer tinted with the
 * color. The node's content is drawn afterwards in every case. Semantics expose the painter, and
 * onReset clears the cache fields so the next draw records again.
 */
package unnamed;

public final class PainterNode extends NodeBase implements DrawNode, ObserverNode, SemanticsNode {
    public long color;
    public PainterSource painter;
    public LayoutDirection lastLayoutDirection;
    public DrawLayer cachedLayer;
    public DrawLayer pendingLayer;
    public PainterSource lastPainter;
    public long lastSize;

    @Override
    public final void applySemantics(SemanticsReceiver receiver) {
        SemanticsProperties.setPainter(receiver, this.painter);
    }

    @Override
    public final boolean shouldAutoInvalidate() {
        return false;
    }

    @Override
    public final void onReset() {
        // Restoring this fixed size value and nulling the direction and painter makes the cache
        // check in draw fail. The next draw therefore records a fresh layer.
        this.lastSize = 9205357640488583168L;
        this.lastLayoutDirection = null;
        this.cachedLayer = null;
        this.lastPainter = null;
        NodeInvalidation.invalidateDraw(this);
    }

    @Override
    public final void draw(ContentPaintScope scope) {
        PaintScope paintScope = scope.paintScope;
        // The EMPTY painter path neither reads nor updates the cache fields. With an unspecified
        // color it draws only the content.
        if (this.painter == Painters.EMPTY) {
            if (!ColorValues.sameColor(this.color, ColorValues.unspecified)) {
                PaintScope.drawRect(scope, this.color, 0L, 0L, 0.0f, null, 126);
            }
        } else {
            DrawLayer layer;
            // The cache is reused only when all three match. For example, a change in layout
            // direction alone forces a new recording.
            if (Sizes.equal(paintScope.getSize(), this.lastSize) && scope.getLayoutDirection() == this.lastLayoutDirection && Equality.areEqual(this.lastPainter, this.painter)) {
                layer = this.cachedLayer;
                layer.getClass();
            } else {
                // records a fresh layer into pendingLayer
                ComposeUtils.observeReads(this, new NodeCallback(this, scope, 7));
                // The freshly recorded layer is taken out of pendingLayer and the field is
                // cleared, so a later draw cannot pick up a stale recording.
                layer = this.pendingLayer;
                this.pendingLayer = null;
            }
            this.cachedLayer = layer;
            this.lastSize = paintScope.getSize();
            this.lastLayoutDirection = scope.getLayoutDirection();
            this.lastPainter = this.painter;
            // If no layer was recorded, getClass() throws NullPointerException here.
            layer.getClass();
            // The cache fields are updated even when the color is unspecified, but the layer is
            // only drawn when a color is specified.
            if (!ColorValues.sameColor(this.color, ColorValues.unspecified)) {
                GraphicsHelpers.drawLayer(scope, layer, this.color, 60);
            }
        }
        scope.drawContent();
    }
}
