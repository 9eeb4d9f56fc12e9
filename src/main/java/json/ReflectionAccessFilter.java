/*
 * Decides per class, through check, how reflective access is treated.
 */
package json;

public interface ReflectionAccessFilter {
  enum FilterResult {
    
    ALLOW,
    
    INDECISIVE,
    
    BLOCK_INACCESSIBLE,
    
    BLOCK_ALL
  }

  FilterResult check(Class<?> rawClass);

}
