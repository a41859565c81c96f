package material.shape;

/** A cut (bevelled) corner. size is its own corner size, -1 when it has none. */
public class CutCornerTreatment extends CornerTreatment {
  float size = -1;
}
