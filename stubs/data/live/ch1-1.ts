ch1 segment 1
