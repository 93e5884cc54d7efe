live0000001 segment 1
