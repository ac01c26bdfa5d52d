// Stand-in for zeusees' FaceTracking (a native face-landmark library, not served): EditActivity
// only holds a field of this type, which stays null.
package zeusees.tracking;

public class FaceTracking {
}
