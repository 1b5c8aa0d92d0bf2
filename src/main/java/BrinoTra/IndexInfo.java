package BrinoTra;

public class IndexInfo {
}
