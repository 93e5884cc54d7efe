ch1 segment 2
