// Stand-in for the promotion library's entry of a promoted app.
package promotion;

public class AppItem {
}
