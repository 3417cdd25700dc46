// Stand-in for the host platform: PropertyChangedArgs (class).
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
