package material.shape;

/** Factories for the treatments of a shape. */
class MaterialShapeUtils {
  /** Corner families as the cornerFamily attribute declares them. */
  static final int CORNER_FAMILY_ROUNDED = 0;
  static final int CORNER_FAMILY_CUT = 1;

  private MaterialShapeUtils() {}

  static CornerTreatment createCornerTreatment(int cornerFamily) {
    switch (cornerFamily) {
      case CORNER_FAMILY_ROUNDED:
        return new RoundedCornerTreatment();
      case CORNER_FAMILY_CUT:
        return new CutCornerTreatment();
      default:
        return createDefaultCornerTreatment();
    }
  }

  static CornerTreatment createDefaultCornerTreatment() {
    return new RoundedCornerTreatment();
  }

  static EdgeTreatment createDefaultEdgeTreatment() {
    return new EdgeTreatment();
  }
}
