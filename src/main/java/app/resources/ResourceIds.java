package app.resources;

/**
 * Final class holding one constant resource id; it cannot be subclassed.
 */
public final class ResourceIds {

  // Android resource id
  public static final int resourceId = 0x7F09012E;

}
