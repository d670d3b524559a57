/**
 * Animation settings: for kind 2 the amount becomes the frame count with one repeat; for any other
 * kind it becomes the repeat count.
 */
public class AnimationSpec {
    int delay;
    int start;
    int kind;
    int id;
    int repeat;
    int frames;

    public AnimationSpec(int kind, int id, int amount) {
        this.kind = kind;
        this.id = id;
        if (this.kind == 2) {
            frames = amount;
            repeat = 1;
        } else {
            repeat = amount;
        }
    }
}
