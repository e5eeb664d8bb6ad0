package app.render;

import daldador.engine.Task;

/**
 * Task that retargets one frame: the time values[index] goes into key index - offset of the
 * result. process() always returns true.
 */
public final class BindPoseRetargeter$1 extends Task {
   private final float[] values;

   private final int index;

   private final int offset;

   private BindPoseRetargeter owner;

   public BindPoseRetargeter$1(BindPoseRetargeter owner, float[] values, int index, int offset) {
      super();
      this.owner = owner;
      this.values = values;
      this.index = index;
      this.offset = offset;
   }

   @Override
   public final Object process() throws Throwable {
      var v = values[index];
      int origIdx = index - offset;
      owner.retargetFrame(origIdx, v);
      return true;
   }
}
