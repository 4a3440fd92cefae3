/*
 * Reads one block from each of two fixed local files into equal-size buffers, prints the byte
 * counts, then prints the index of the first differing byte and one byte near the end.
 */
package net.sylaria.util;

import java.io.FileInputStream;

public class FileMatch {
  public FileMatch() {
  }

  public static void main(String args[]) throws Exception {
    byte bt1[] = new byte[253952];
    byte bt2[] = new byte[253952];
    FileInputStream f1 = new FileInputStream("c:\\139_sample_project_review_v2.0.doc");
    FileInputStream f2 = new FileInputStream("c:\\sample_project_review_v2.0.doc");
    // A single read may fill less than the buffer; unread positions stay zero and still take part
    // in the comparison.
    int po1 = f1.read(bt1);
    int po2 = f2.read(bt2);
    f1.close();
    f2.close();
    System.out.println(po1+","+po2);

    for (int i = 0 ; i < bt1.length ; i++) {
      if (bt1[i] != bt2[i]) {
        System.out.println("error:" + i);
        break;
      }
    }
    System.out.println(bt2[253950]);
  }
}
