package material.shape;

/** A rounded corner. size is its own corner size, -1 when it has none. */
public class RoundedCornerTreatment extends CornerTreatment {
  float size = -1;
}
