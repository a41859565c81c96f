package material.shape;

/** How an edge of a shape is drawn; this plain class is the straight edge. */
public class EdgeTreatment {
}
