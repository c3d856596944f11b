// Stand-in for the scan result of me.dm7.barcodescanner:zbar: the decoded text of one barcode.
package me.dm7.barcodescanner.zbar;

public class Result {
    private String mContents;

    public String getContents() {
        return mContents;
    }

    public void setContents(String contents) {
        mContents = contents;
    }
}
