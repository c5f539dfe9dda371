package engine;

import common.Ordering;

final class DrawOrderComparator implements Ordering {
   @Override
   public boolean isBefore(Object left, Object right) {
      // Earlier when topFlag is lower. Ties go to the lower sortLayer, and then to the
      // larger m23. Fully equal commands give false.
      boolean result = true;
      Renderer.DrawCommand first = (Renderer.DrawCommand)left;
      Renderer.DrawCommand second = (Renderer.DrawCommand)right;
      if(first.topFlag >= second.topFlag) {
         if(first.topFlag > second.topFlag) {
            result = false;
         } else if(first.sortLayer >= second.sortLayer) {
            if(first.sortLayer > second.sortLayer) {
               result = false;
            } else if(!(first.matrix.m23 > second.matrix.m23)) {
               result = false;
            }
         }
      }

      return result;
   }
}
