package org.galvirio.ccs.gconsole.plugins.demo.swing;

public class Test {

  private int m=0;
  private static int s=0;

 public static void main(String ... args) {
     Test t = new Test();
     t.doo();
  }
  private void doo() {
    int l=0;
    Thread th;
    // The thread may print m and s before or after they are set to 1 below.
    th= new Thread(()-> System.out.println("m = " + m + ", s = " + s + ", l = " + l));
    th.start();
    m=1;
    s=1;
  }

}
